import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void logosHandOverToTheLoadingScreenAndTheMainMenu() {
        Phone.start();
        assertEquals(5, Phone.state());
        assertEquals(0, Phone.vars()[30]);
        assertEquals("确定", Phone.field("labelLeft"));
        assertEquals("退出", Phone.field("labelRight"));
        // The seeded records are in place: all eight stages open, the default keys.
        assertEquals(3068, Phone.record(5));
        assertEquals(10, Phone.record(22));
    }
}
