/*
 * Sends one HTML message, without logging in, through the SMTP host and port set in
 * app.properties, from the sender address set there too.
 */
package com.vlee.util.mail;

import com.vlee.bean.application.AppConfigManager;

import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.MimeMessage;

import java.util.Properties;

public class SendMail
{
    public static void sendMailAdvance(String[] to, String[] cc, String[] bcc, String subject, String content)
        throws MessagingException
    {
        Properties props = new Properties();
        props.put("mail.smtp.host", AppConfigManager.getProperty("SMTP-HOST"));
        props.put("mail.smtp.port", AppConfigManager.getProperty("SMTP-PORT"));

        MimeMessage msg = new MimeMessage(Session.getInstance(props));
        msg.setFrom(AppConfigManager.getProperty("SENDER-EMAIL-ADDRESS"));
        // Each array is joined with commas and parsed as an address list; a null array passes
        // null, which removes that header, so CC or BCC can be left out.
        msg.setRecipients(Message.RecipientType.TO, join(to));
        msg.setRecipients(Message.RecipientType.CC, join(cc));
        msg.setRecipients(Message.RecipientType.BCC, join(bcc));
        msg.setSubject(subject);
        msg.setContent(content, "text/html; charset=UTF-8");
        // Transport.send connects, sends and closes in one call; any failure reaches the caller as
        // MessagingException.
        Transport.send(msg);
    }

    private static String join(String[] addresses)
    {
        return addresses == null ? null : String.join(",", addresses);
    }
}
