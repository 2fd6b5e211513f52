/*
 * Keeps one MIDI player and one sampled-audio player in static fields shared by all instances.
 * loadSound creates a player for a listed resource, chosen by its extension, and stopWav and
 * stopMidi release the matching player as the static state decides. The constructor sets state to
 * 6; states other than 0, 1, 5, 6 and 7 release nothing.
 */
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

final class SoundManager {
    static Player midiPlayer;
    static Player wavPlayer;
    static Player players[];
    static int state;
    static String soundFiles[];

    SoundManager(int i, String files[]) {
        state = 6;
        soundFiles = files;
    }

    final void loadSound(int i) {
                    // The extension runs from the last dot and is lowercased, so X.MID matches; a
                    // name without a dot makes substring throw.
                    String s = soundFiles[i].substring(soundFiles[i].lastIndexOf('.'));
                    s = s.toLowerCase();
        try {
            if(s.equals(".mid")) {
                midiPlayer = Manager.createPlayer(getClass().getResourceAsStream("/" + soundFiles[i]), "audio/midi");
                return;
            }
            if(s.equals(".wav")) {
                wavPlayer = Manager.createPlayer(getClass().getResourceAsStream("/" + soundFiles[i]), "audio/x-wav");
                return;
            }
            if(s.equals(".awb")) {
                // Both .wav and .awb fill wavPlayer, replacing its reference; players are created
                // here but not started.
                wavPlayer = Manager.createPlayer(getClass().getResourceAsStream("/" + soundFiles[i]), "audio/amr-wb");
                return;
            }
            System.out.println("No this type of sound!!");
            
            return;
        }
        catch(IOException e) {
        	
            return;
        }
        catch(MediaException e) {
        
        }
    }

    static void stopWav() {
    	switch(state){
    	case 6:
    	case 7:
           try {
              if (wavPlayer != null) {
        		wavPlayer.stop();
        		wavPlayer.deallocate();
        		wavPlayer.close();
        		wavPlayer = null;
        	    }
           }  catch(MediaException e) {
           
        
           }
        break;
    	// Here the player is stopped and deallocated but not closed before its reference is
    	// dropped.
    	case 0:
    	case 1:
    	case 5:
    	   try {
             if (wavPlayer != null) {
        		wavPlayer.stop();
        		wavPlayer.deallocate();
        		wavPlayer = null;
        	   }
            }  catch(MediaException e) {
           
        
            }
    	
    	   break;
    	
    	}
        
    }

    static void stopMidi() {
        switch(state) {
        case 6:
        case 7:	
        try {
        if(midiPlayer != null) {
            midiPlayer.stop();
            midiPlayer.deallocate();
            midiPlayer.close();
            midiPlayer = null;
        }
        } catch(MediaException e) {
		}
        break;
        case 0:
        case 1:
        case 5:
    	   try {
             if (midiPlayer != null) {
            	 midiPlayer.stop();
            	 midiPlayer.deallocate();
            	 midiPlayer = null;
        	    }
            }  catch(MediaException e) {
           
        
            }
    	
        break;
        }

    }

}
