/*
 * Builds and sends one HTML email for one export step of a report-server request. Unlike the
 * request-level sender, every mail field comes from the export map stored at index seq in the
 * request, not from the request itself. sendMail applies SMTP settings, addresses, subject and
 * body, report files and custom attachments in that order on a single HtmlEmail, then sends.
 * Report files are only attached from file_a_path; there is no temp download and nothing is
 * deleted afterward.
 */
package m2soft.ers.handler.delivery;

import java.io.File;
import java.util.HashMap;

import m2soft.ers.common.config.ConfigManager;
import m2soft.ers.common.config.IRDConfig;
import m2soft.ers.common.log.Level;
import m2soft.ers.common.log.logger.Log;
import m2soft.ers.common.util.FileUtil;
import m2soft.ers.common.util.StringUtil;
import m2soft.ers.report.core.RequestInfo;
import m2soft.ers.report.core.ServerInfo;

import org.apache.commons.mail.EmailAttachment;
import org.apache.commons.mail.HtmlEmail;

public class DefaultMailSenderForRptSrv {
    private HtmlEmail mail;
    private String filePaths;
    private String charset = ConfigManager.getConfig("server").getString("mail.charset", ServerInfo.getSystemCharset());

    public DefaultMailSenderForRptSrv() {
        mail = new HtmlEmail();
    }

    public void sendMail(RequestInfo info, int seq) throws Exception {
        // The map for this seq supplies mail_from, mail_to, mail_cc, mail_bcc, mail_subject,
        // mail_msg, file_a_path and mail_attach.
        HashMap<String, String> exportHashMap = info.getExportHashMap().get(seq);
        setSmtpConfig();
        setAddress(exportHashMap);
        setContent(exportHashMap);
        attachReport(exportHashMap);
        attachCustomFile(exportHashMap);

        String ret = mail.send();

        Log.log("mail", "mail.result=" + ret, Level.INFO);
    }

    private void setSmtpConfig() {
        IRDConfig config = ConfigManager.getConfig("server");

        String smtpHost = config.getString("mail.smtp.host");
        // Falls back to port 587 when no port is configured.
        int smtpPort = config.getInt("mail.smtp.port", 587);
        String authenticationUser = config.getString("mail.authentication.user");
        String authenticationPassword = config.getString("mail.authentication.password");
        boolean ssl = config.getBoolean("mail.ssl");
        boolean tls = config.getBoolean("mail.tls");


        mail.setHostName(smtpHost);
        mail.setSmtpPort(smtpPort);
        // Authentication is set only when neither the user nor the password is the empty string.
        if (!"".equals(authenticationUser) && !"".equals(authenticationPassword)) {
            mail.setAuthentication(authenticationUser, authenticationPassword);
        }
        mail.setTLS(tls);
        mail.setSSL(ssl);
        mail.setCharset(charset);
    }

    private void setAddress(HashMap<String, String> exportHashMap) throws Exception {
        String mailFrom = exportHashMap.get("mail_from");
        String mailTo = exportHashMap.get("mail_to");
        String mailCc = exportHashMap.get("mail_cc");
        String mailBcc = exportHashMap.get("mail_bcc");

        // A missing or empty sender or primary recipient throws before the message is addressed.
        if (mailFrom == null || mailFrom.equals("")) {
            throw new IllegalArgumentException("not exist from:" + mailFrom);
        }
        if (mailTo == null || mailTo.equals("")) {
            throw new IllegalArgumentException("not exist to:" + mailTo);
        }

        mail.setFrom(mailFrom);

        String[] toSet = StringUtil.split(mailTo.trim(), ';');
        for (int i = 0; i < toSet.length; i++) {
            mail.addTo(toSet[i]);
        }

        if (mailCc != null && !(mailCc.equals(""))) {
            String[] ccSet = StringUtil.split(mailCc.trim(), ';');
            for (int i = 0; i < ccSet.length; i++) {
                mail.addCc(ccSet[i]);
            }
        }

        if (mailBcc != null && !(mailBcc.equals(""))) {
            String[] bccSet = StringUtil.split(mailBcc.trim(), ';');
            for (int i = 0; i < bccSet.length; i++) {
                mail.addBcc(bccSet[i]);
            }
        }
    }

    private void setContent(HashMap<String, String> exportHashMap) throws Exception {
        String mailSubject = exportHashMap.get("mail_subject");
        String mailMsg = exportHashMap.get("mail_msg");

        mail.setSubject(mailSubject);

        if (mailMsg != null && !(mailMsg.equals(""))) {
            if (mailMsg.startsWith("file://")) {
                //mailMsg does't support another protocol.
                int idx = mailMsg.indexOf("file://");
                mailMsg = FileUtil.loadString(mailMsg.substring(idx + 7), charset);
            }
            //default mail content

            mail.setHtmlMsg(mailMsg);
        }
    }

    private void attachReport(HashMap<String, String> exportHashMap) throws Exception {
        // The export handler stores the copied or original paths under file_a_path; when that key
        // is absent, no report is attached.
        filePaths = exportHashMap.get("file_a_path");
        if (filePaths == null) {
            return;
        }

        String[] attachFiles = filePaths.split(";");
        for (String filePath : attachFiles) {
            EmailAttachment attachment = new EmailAttachment();
            attachment.setDisposition(EmailAttachment.ATTACHMENT);
            attachment.setPath(filePath);
            // Attachment names are each file's base name passed through StringUtil.encode from
            // charset to 8859_1.
            attachment.setName(StringUtil.encode(new File(filePath).getName(), charset, "8859_1"));
            mail.attach(attachment);
        }
    }

    private void attachCustomFile(HashMap<String, String> exportHashMap) throws Exception {
        String mailAttach = exportHashMap.get("mail_attach");
        if (mailAttach == null) {
            return;
        }

        String[] attachFiles = StringUtil.split(mailAttach.trim(), ';');

        for (int i = 0; i < attachFiles.length; i++) {
            String attachFile = attachFiles[i];
            // "Invoice<C:/out/inv.pdf>" splits on '<' or '>' into a name and a path; any entry
            // that does not give exactly two parts throws IllegalArgumentException.
            String[] attach = attachFile.split("<|>");

            if (attach.length != 2) {
                throw new IllegalArgumentException("does not match string format: ATTACH_NAME<FILE_PATH>: " + attachFile);
            }

            EmailAttachment attachment = new EmailAttachment();
            attachment.setDisposition(EmailAttachment.ATTACHMENT);
            attachment.setPath(attach[1].trim());
            attachment.setName(StringUtil.encode(attach[0].trim(), charset, "8859_1"));
            mail.attach(attachment);
        }
    }
}
