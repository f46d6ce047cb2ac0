package lanvibex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OutputJobsTest extends Harness {
    @Test
    public void allOnOverSms() throws Exception {
        start(false);
        click(R.id.all_on_btn);
        yes();
        answered();
        assertEquals(PASS + "SmA1111", lastCommand());
        assertArrayEquals(new int[]{1, 1, 1, 1}, states(MainActivity.OutputState));
    }

    @Test
    public void allOnOverMqtt() throws Exception {
        start(true);
        click(R.id.all_on_btn);
        yes();
        answered();
        assertEquals(PASS + "MQA1111", lastCommand());
        assertArrayEquals(new int[]{1, 1, 1, 1}, states(MainActivity.OutputState));
    }
}
