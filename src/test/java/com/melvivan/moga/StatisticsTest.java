/*
 * Sends step and error events to bridge 9 as JSON and checks the form fields of the resulting log
 * server requests. It also checks that steps outside the reportable set send nothing.
 */
package com.melvivan.moga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StatisticsTest extends AppTestBase {

    @Test
    public void stepAndErrorEventsReachTheLogServer() throws Exception {
        send(9, 11, "{\"actId\":5,\"actState\":1}");
        send(9, 12, "{\"errorType\":\"net\",\"errorCode\":\"42\",\"errorContent\":\"timeout\"}");

        String step = requests("api.Point!stepStart").get(0);
        for (String field : new String[] {"gid=101", "sdkid=1000", "deviceid=358240051111110", "channel=moga",
                "step=5", "state=1", "-> 200 {\"code\":0}"}) {
            assertTrue(step, step.contains(field));
        }
        String error = requests("api.Error!setError").get(0);
        for (String field : new String[] {"type=net", "error_code=42", "content=timeout", "gid=101"}) {
            assertTrue(error, error.contains(field));
        }
    }

    @Test
    public void onlyReportableStepsAreSent() throws Exception {
        // An id of 101, a state of 2, a missing id and message 13 are each expected to send
        // nothing.
        send(9, 11, "{\"actId\":101,\"actState\":1}");
        send(9, 11, "{\"actId\":6,\"actState\":2}");
        send(9, 11, "{\"actState\":1}");
        send(9, 13, "{\"actId\":7,\"actState\":1}");
        assertEquals(0, requests("game.php?action=").size());

        // A step without actState is expected to be sent with state 0.
        send(9, 11, "{\"actId\":100}");
        assertTrue(requests("stepStart").get(0).contains("state=0"));
    }
}
