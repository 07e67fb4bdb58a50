/*
 * Stand-in for the phone's SMS network (see README). It takes the place of the class of the same
 * name in microemu-jsr-120 2.0.3, which does nothing, and is put before that jar on the classpath.
 * "sms://:<port>" receives: messages for the port are queued and its MessageListener is told.
 * "sms://<number>" sends: the text goes by HTTP to the SMS gateway stand-in at the address of the
 * system property karaoke.server, and the gateway's answer arrives on the port that it names.
 */
package org.microemu.cldc.sms;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;

import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection {

    private static final Hashtable receivers = new Hashtable();

    private String address;

    private Integer port;

    private final Vector queue = new Vector();

    private MessageListener listener;

    public javax.microedition.io.Connection open(String name) throws IOException {
        address = name;
        String target = name.substring("sms://".length());
        if (target.startsWith(":")) {
            port = Integer.valueOf(target.substring(1));
            receivers.put(port, this);
        }
        return this;
    }

    /**
     * The type is ignored and a text message is always made, where JSR 120 also offers binary
     * messages and throws IllegalArgumentException for an unknown type.
     */
    public Message newMessage(String type) {
        return new SmsMessage(address, null);
    }

    /**
     * Here too the type is ignored.
     */
    public Message newMessage(String type, String address) {
        return new SmsMessage(address, null);
    }

    /**
     * Fixed at 1 whatever the length; JSR 120 counts the segments a message needs and gives 0 if
     * it cannot be sent.
     */
    public int numberOfSegments(Message msg) {
        return 1;
    }

    public Message receive() throws IOException, InterruptedIOException {
        synchronized (queue) {
            while (queue.isEmpty()) {
                if (port == null) {
                    throw new IOException("not a receiving connection: " + address);
                }
                try {
                    queue.wait();
                } catch (InterruptedException e) {
                    throw new InterruptedIOException();
                }
            }
            Message msg = (Message) queue.elementAt(0);
            queue.removeElementAt(0);
            return msg;
        }
    }

    public void send(Message msg) throws IOException, InterruptedIOException {
        String server = System.getProperty("karaoke.server");
        if (server == null) {
            throw new IOException("no SMS gateway: the system property karaoke.server is not set");
        }
        String number = msg.getAddress().substring("sms://".length());
        HttpURLConnection http = (HttpURLConnection) new URL("http://" + server + "/sms/" + number).openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        OutputStream out = http.getOutputStream();
        out.write(((SmsMessage) msg).getPayloadText().getBytes("UTF-8"));
        out.close();
        if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("SMS gateway refused the message: " + http.getResponseCode());
        }
        String replyPort = http.getHeaderField("Reply-Port");
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = http.getInputStream();
        byte[] buf = new byte[512];
        int n;
        while ((n = in.read(buf)) > 0) {
            body.write(buf, 0, n);
        }
        in.close();
        if (replyPort != null && body.size() > 0) {
            deliverLater(Integer.valueOf(replyPort), new SmsMessage("sms://" + number, body.toString("UTF-8")));
        }
    }

    // The answer comes back over the network a moment after the send has returned.
    private static void deliverLater(final Integer port, final SmsMessage reply) {
        new Thread() {
            public void run() {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    return;
                }
                Connection receiver = (Connection) receivers.get(port);
                if (receiver != null) {
                    receiver.deliver(reply);
                }
            }
        }.start();
    }

    private void deliver(SmsMessage msg) {
        synchronized (queue) {
            queue.addElement(msg);
            queue.notifyAll();
        }
        MessageListener l = listener;
        if (l != null) {
            l.notifyIncomingMessage(this);
        }
    }

    public void setMessageListener(MessageListener l) throws IOException {
        if (port == null) {
            throw new IOException("not a receiving connection: " + address);
        }
        listener = l;
    }

    public void close() throws IOException {
        if (port != null) {
            receivers.remove(port);
        }
    }
}
