/*
 * Builds and sends one HTML email for a report request using commons-email's HtmlEmail. sendMail
 * runs its steps in a fixed order: SMTP settings from the "server" config, then sender and
 * recipients, then subject and body, then report attachments, then custom attachments, and finally
 * the send. The report attachment either comes from the request's file_a_path or, when no_export
 * is "repository", is first downloaded from mrd_path into a temp directory. The filePaths field
 * carries that path from attachReport to sendMail, which deletes the downloaded file's directory
 * after sending. Each instance wraps one HtmlEmail, so it is meant for a single message.
 */
package m2soft.ers.handler.delivery;

import java.io.File;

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

public class DefaultMailSender {
    private HtmlEmail mail;
    private String filePaths;
    private String charset = ConfigManager.getConfig("server").getString("mail.charset", ServerInfo.getSystemCharset());

    public DefaultMailSender() {
        mail = new HtmlEmail();
    }

    public void sendMail(RequestInfo info) throws Exception {
        setSmtpConfig();
        setAddress(info);
        setContent(info);
        attachReport(info);
        attachCustomFile(info);

        String ret = mail.send();

        // 파일 내보내기 이후 메일 첨부시 아래의 조건을 만족할 경우 파일 삭제 처리
        if (filePaths != null && "repository".equals(info.get("no_export"))) {
            // Deletes everything up to the last '/', so a download at tmpdir/~eps42/sales.mrd
            // removes the tmpdir/~eps42 directory; in repository mode filePaths is that single
            // download path.
            FileUtil.deleteDirectory(filePaths.substring(0, filePaths.lastIndexOf("/")));
        }

        Log.log("mail", "mail.result=" + ret, Level.INFO);
    }

    private void setSmtpConfig() {
        IRDConfig config = ConfigManager.getConfig("server");

        String smtpHost = config.getString("mail.smtp.host");
        // Port 587 is used when mail.smtp.port is not configured.
        int smtpPort = config.getInt("mail.smtp.port", 587);
        String authenticationUser = config.getString("mail.authentication.user");
        String authenticationPassword = config.getString("mail.authentication.password");
        boolean ssl = config.getBoolean("mail.ssl");
        boolean tls = config.getBoolean("mail.tls");


        mail.setHostName(smtpHost);
        mail.setSmtpPort(smtpPort);
        // Credentials are applied only when neither configured value is the empty string;
        // otherwise the session connects without authentication.
        if (!"".equals(authenticationUser) && !"".equals(authenticationPassword)) {
            mail.setAuthentication(authenticationUser, authenticationPassword);
        }
        mail.setTLS(tls);
        mail.setSSL(ssl);
        mail.setCharset(charset);
    }

    private void setAddress(RequestInfo info) throws Exception {
        String mailFrom = info.get("mail_from");
        String mailTo = info.get("mail_to");
        String mailCc = info.get("mail_cc");
        String mailBcc = info.get("mail_bcc");

        // From and To are required, so a null or empty value stops the build here before any
        // address is set; Cc and Bcc are optional below.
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

    private void setContent(RequestInfo info) throws Exception {
        String mailSubject = info.get("mail_subject");
        String mailMsg = info.get("mail_msg");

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

    private void attachReport(RequestInfo info) throws Exception {

        // In repository mode the report is copied locally before attaching; in any other mode the
        // already exported paths are attached as given.
        if ("repository".equals(info.get("no_export"))) {
            // no_export: repository(Copy File and Send Mail)
            filePaths = fileDownload(info);
        } else {
            // no_export: null or no_export=Y(Just send Mail)
            filePaths = info.get("file_a_path");
        }
        // Without report paths no report is attached, and sendMail also skips the cleanup step.
        if (filePaths == null) {
            return;
        }

        String[] attachFiles = filePaths.split(";");

        for (String filePath : attachFiles) {
            EmailAttachment attachment = new EmailAttachment();
            attachment.setDisposition(EmailAttachment.ATTACHMENT);
            attachment.setPath(filePath);
            // Each attachment is named after the file's base name, converted by StringUtil.encode
            // from charset to 8859_1.
            attachment.setName(StringUtil.encode(new File(filePath).getName(), charset, "8859_1"));
            mail.attach(attachment);
        }
    }

    // mrd_path의 파일을 임시 디렉터리로 다운로드
    private String fileDownload(RequestInfo info) throws Exception {
        String mrdPath = info.get("mrd_path");
        // Takes the part after the last slash of either kind and keeps a leading '/', so
        // "C:\rep\sales.mrd" gives "/sales.mrd".
        String fileName = "/" + mrdPath.substring(mrdPath.replace('\\', '/').lastIndexOf("/") + 1);

        // The download directory is keyed by the request id, e.g. tmpdir + "/~eps42/sales.mrd" for
        // id 42, which is the directory sendMail later deletes.
        String downloadFilePath = System.getProperty("java.io.tmpdir") + "/~eps" + info.getRdid() + fileName;
        // The parent directory must exist before downloadFile writes into it.
        FileUtil.checkAndMakeDir(FileUtil.getParent(downloadFilePath));

        FileUtil.downloadFile(info.get("mrd_path"), downloadFilePath);
        return downloadFilePath;
    }

    private void attachCustomFile(RequestInfo info) throws Exception {
        String mailAttach = info.get("mail_attach");
        if (mailAttach == null) {
            return;
        }

        // Entries look like "Name<path>;Name2<path2>"; a missing mail_attach attaches nothing.
        String[] attachFiles = StringUtil.split(mailAttach.trim(), ';');

        for (int i = 0; i < attachFiles.length; i++) {
            String attachFile = attachFiles[i];
            // The regex splits on '<' or '>', so "Report<C:/a.pdf>" gives ["Report", "C:/a.pdf"]
            // because String.split drops the trailing empty piece; any other shape fails the
            // length check.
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
