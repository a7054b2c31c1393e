import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void firstRunReachesTheMainMenu() throws Exception {
        Driver.start();
        Driver.await(0, 10000);
        Driver.press(Driver.FIRE);
        Driver.await(2, 3000);
        Driver.press(Driver.FIRE);
        Driver.await(1, 3000);
        Driver.press(Driver.FIRE);
        Driver.await(4, 3000);
        Driver.await(3, 6000);
        Driver.press(Driver.FIRE);
        Driver.await(5, 3000);
        assertTrue(GameCanvas.texts.length == 436);
    }
}
