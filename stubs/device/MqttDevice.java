/*
 * Stand-in for the control device's MQTT side (see README): a client of the real broker
 * (mosquitto) that takes commands on "Top<serial>", hands them to Device and publishes each reply
 * on "Pub<serial>" at QoS 2. Runs on its own too:
 *   java -cp ... device.MqttDevice [broker url] [serial] [password]
 */
package device;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class MqttDevice implements MqttCallback {
    public final Device device;
    private final MqttAsyncClient client;

    public MqttDevice(String brokerUrl, Device device) throws MqttException {
        this.device = device;
        client = new MqttAsyncClient(brokerUrl, "DEVICE" + device.serial, new MemoryPersistence());
        client.setCallback(this);
        client.connect().waitForCompletion(10000);
        client.subscribe("Top" + device.serial, 2).waitForCompletion(10000);
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) throws MqttException {
        String reply = device.handle(new String(message.getPayload()));
        client.publish("Pub" + device.serial, reply.getBytes(), 2, false);
    }

    @Override
    public void connectionLost(Throwable cause) {
        cause.printStackTrace();
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
    }

    public void close() throws MqttException {
        client.disconnect().waitForCompletion(5000);
        client.close();
    }

    public static void main(String[] args) throws Exception {
        String url = args.length > 0 ? args[0] : "tcp://127.0.0.1:1883";
        Device device = new Device(args.length > 1 ? args[1] : "123456", args.length > 2 ? args[2] : "1234");
        new MqttDevice(url, device);
        System.out.println("Device " + device.serial + " listening on " + url + " (Ctrl-C stops it)");
        Thread.currentThread().join();
    }
}
