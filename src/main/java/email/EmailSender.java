/*
 * Holds SMTP settings given through plain setters and turns each send call into a task on a
 * single-thread executor. Mails therefore go out one at a time, in call order, and the caller is
 * never blocked. send copies every setting into Properties and final locals before queuing, so
 * setter calls made later affect only later mails. send and close share the executor under the
 * instance lock.
 */
package email;

import android.content.Context;
import android.util.Log;

import java.util.Date;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jakarta.mail.Authenticator;
import jakarta.mail.Message;
import jakarta.mail.PasswordAuthentication;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

/**
 * Sends plain-text mails over SMTP (over SSL on port 465) on a background thread, one after the other.
 */
public class EmailSender {

    /**
     * null until the first send, which creates it; replaced by a new one when send finds it shut
     * down.
     */
    private ExecutorService executor;

    private String subject;
    private String username;
    private String password;
    private String fromAddress;
    private String toAddress;
    private String host;
    private int port;
    private boolean auth;
    private boolean startTls;

    public EmailSender(Context context) {
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setFromAddress(String fromAddress) {
        this.fromAddress = fromAddress;
    }

    public void setToAddress(String toAddress) {
        this.toAddress = toAddress;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setAuth(boolean auth) {
        this.auth = auth;
    }

    public void setStartTls(boolean startTls) {
        this.startTls = startTls;
    }

    /**
     * Queues the mail with the settings as they are now. A failure is only logged. After close, a
     * new queue is started, so a mail sent late still goes out.
     */
    public synchronized void send(final String body) {
        final Properties properties = new Properties();
        properties.put("mail.smtp.host", String.valueOf(host));
        properties.put("mail.smtp.port", String.valueOf(port));
        properties.put("mail.smtp.auth", String.valueOf(auth));
        properties.put("mail.smtp.starttls.enable", String.valueOf(startTls));
        // Port 465 is SMTP over SSL (implicit TLS).
        properties.put("mail.smtp.ssl.enable", String.valueOf(port == 465));

        // Captured per call, so the queued task and the authenticator use this call's values even
        // if setters run before the mail actually goes out.
        final String user = username;
        final String pass = password;
        final String from = fromAddress;
        final String to = toAddress;
        final String title = subject;
        // Without auth no Authenticator is given to the Session. With auth, the captured user and
        // pass answer the server's login.
        final Authenticator authenticator = !auth ? null : new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(user, pass);
            }
        };

        // After close, isShutdown is true, so a later send gets a new executor and thread rather
        // than being rejected.
        if (executor == null || executor.isShutdown()) {
            executor = Executors.newSingleThreadExecutor();
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // A new Session per mail means each mail uses exactly this call's properties.
                    MimeMessage message = new MimeMessage(Session.getInstance(properties, authenticator));
                    message.setFrom(new InternetAddress(from));
                    // InternetAddress.parse accepts a comma-separated list, so toAddress may name
                    // several recipients.
                    message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
                    message.setSubject(title);
                    message.setText(body);
                    message.setSentDate(new Date());
                    Transport.send(message);
                } catch (Exception ex) {
                    // Only Exception is caught, so an Error still escapes the task.
                    Log.w("EmailSender", "Sending the mail failed: ", ex);
                }
            }
        });
    }

    /**
     * Mails already queued are still sent; then the sending thread ends.
     */
    public synchronized void close() {
        // Before the first send there is no executor and nothing to stop.
        if (executor != null) {
            executor.shutdown();
        }
    }
}
