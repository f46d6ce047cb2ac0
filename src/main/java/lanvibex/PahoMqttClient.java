/*
 * Builds Mqtt's MqttAndroidClient and wraps its calls: getMqttClient starts the connection to the
 * broker (reconnecting by itself after a loss), subscribe, disconnect and publishMessage act on a
 * client that it built.
 */
package lanvibex;

import android.content.Context;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

import java.io.UnsupportedEncodingException;

public class PahoMqttClient {

    public MqttAndroidClient getMqttClient(Context context, String brokerUrl, String clientId) {
        MqttAndroidClient client = new MqttAndroidClient(context, brokerUrl, clientId);
        MqttConnectOptions options = new MqttConnectOptions();
        options.setAutomaticReconnect(true);
        try {
            client.connect(options);
        } catch (MqttException e) {
            MainActivity.log("Error in connecting to broker. Exception: " + e);
        }
        return client;
    }

    public void subscribe(MqttAndroidClient client, String topic, int qos) throws MqttException {
        client.subscribe(topic, qos);
    }

    public void disconnect(MqttAndroidClient client) throws MqttException {
        client.disconnect();
    }

    public void publishMessage(MqttAndroidClient client, String msg, int qos, String topic)
            throws MqttException, UnsupportedEncodingException {
        MqttMessage message = new MqttMessage(msg.getBytes("UTF-8"));
        message.setQos(qos);
        client.publish(topic, message);
    }
}
