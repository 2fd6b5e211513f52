final class ResultThread extends Thread {
    private GameCanvas owner;
    private final String first;
    private final String second;

    ResultThread(GameCanvas owner, String first, String second) {
        this.owner = owner;
        this.first = first;
        this.second = second;
    }

    public final void run() {
        // The dialog's true or false result goes unchanged to setResultReceived.
        boolean onFirst = (GameCanvas.validateFor(owner, first, second));
        GameCanvas.setResultReceived(owner, onFirst);
    }
}
