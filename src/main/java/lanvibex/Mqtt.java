/*
 * Holds one MQTT client, built by PahoMqttClient for MainActivity's broker URL and a given client
 * id, and sends its events to MainActivity. Each completed connection subscribes to
 * MainActivity.SubTopic at QoS 2 and updates the shown server status, and a lost connection
 * updates that status. Every incoming payload ends the waiting countdown and goes to
 * MainActivity.check_mesage. The constructor builds the client, which starts connecting, and sets
 * the callback; Connect connects it again.
 */
package lanvibex;

import java.io.UnsupportedEncodingException;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class Mqtt {
    private MqttAndroidClient mqttAndroidClient;
    private PahoMqttClient pahoMqttClient = new PahoMqttClient();

    public Mqtt(String UID) {
        setMqttAndroidClient(UID);
    }

    public void setMqttAndroidClient(final String UID) {
        mqttAndroidClient = pahoMqttClient.getMqttClient(MainActivity.context, MainActivity.MqttUrl, UID);
        this.mqttAndroidClient.setCallback(new MqttCallbackExtended() {
            @Override
            public void connectComplete(boolean b, String s) {
                // Toasts, subscribing and status updates happen only while activityIsUp is 1;
                // otherwise the connection completes without a subscription.
                if (MainActivity.activityIsUp == 1) {
                    try {
                        MainActivity.toast("\u0628\u0631\u0642\u0631\u0627\u0631\u06cc \u0627\u0631\u062a\u0628\u0627\u0637 \u0628\u0627 \u0633\u0631\u0648\u0631 \u0628\u0627 \u0645\u0648\u0641\u0642\u06cc\u062a \u0627\u0646\u062c\u0627\u0645 \u0634\u062f");
                        // connectComplete also runs after automatic reconnects, so subscribing
                        // here restores the subscription each time.
                        pahoMqttClient.subscribe(mqttAndroidClient, MainActivity.SubTopic, MainActivity.MQTT_QOS);
                        MainActivity.SetServerStatus("\u0648\u0635\u0644");
                    } catch (Exception ex) {
                        MainActivity.log("Error in connection to broker. Exception: " + ex);
                        MainActivity.toast("\u062e\u0637\u0627 \u062f\u0631 \u0628\u0631\u0642\u0631\u0627\u0631\u06cc \u0627\u0631\u062a\u0628\u0627\u0637 \u0628\u0627 \u0633\u0631\u0648\u0631");
                        MainActivity.SetServerStatus("\u0642\u0637\u0639");
                    }
                }
            }

            @Override
            public void connectionLost(Throwable throwable) {
                if (MainActivity.activityIsUp == 1) {
                    MainActivity.toast("\u0627\u0631\u062a\u0628\u0627\u0637 \u0628\u0627 \u0633\u0631\u0648\u0631 \u0642\u0637\u0639 \u0634\u062f");
                    MainActivity.SetServerStatus("\u0642\u0637\u0639");
                }
            }

            @Override
            public void messageArrived(String topic, MqttMessage mqttMessage) throws Exception {
                // Runs whatever the value of activityIsUp.
                try {
                    MainActivity.downTimer.StopTimer();
                } catch (Exception e) {
                }
                MainActivity.check_mesage(mqttMessage.toString());
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {

            }
        });
    }

    /**
     * Disconnects only when connected; the status and modem reset run even when not connected or
     * when the disconnect throws.
     */
    public void disconnetc_mqtt(){
        //Disconnect Mqtt
        try {
            if (pahoMqttClient != null) {
                if (mqttAndroidClient.isConnected()) {
                    pahoMqttClient.disconnect(mqttAndroidClient);
                }
            }
        } catch (MqttException ex) {
            MainActivity.log("Error in disconnecting. Exception : " + ex);
        }
        MainActivity.SetServerStatus("\u0642\u0637\u0639");
        MainActivity.SetModemToDefault();
    }

    public void publishMessage(String topic, String msg) {
        try {
            // Sends at QoS 2 to the given topic; failures are only printed, so callers get no
            // signal.
            pahoMqttClient.publishMessage(mqttAndroidClient, msg, MainActivity.MQTT_QOS, topic);
        } catch (MqttException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public boolean IsConnected() {
        return mqttAndroidClient.isConnected();
    }

    /**
     * MqttAndroidClient.connect is asynchronous, so true means only that the request was issued;
     * the result arrives through connectComplete or an exception.
     */
    public boolean Connect() {
        try {
            mqttAndroidClient.connect();
            return true;
        } catch (MqttException e) {
            e.printStackTrace();
            return false;
        }
    }
}
