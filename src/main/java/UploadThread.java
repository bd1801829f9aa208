/*
 * Uploads a list of files to an HTTP or HTTPS URL on a background thread by writing raw
 * multipart/form-data POST requests to sockets, while updating a Swing progress bar, status label
 * and buttons. run locks the buttons and calls uploadFile. For each file, uploadFile either sends
 * one request, built by setHeaderAndFooter, when the file is at most uploadMax bytes, or hands it
 * to uploadFileLimit. That method sends the file as numbered pieces, each in its own request, and
 * then sends a closing done request. Every request opens a new socket from getSocket and fails
 * with an IOException unless checkReply sees a 2xx status line. The fields currentFile, header,
 * footer, request and sock are shared working state that is rebuilt before each request, and
 * cancellation works by interrupting the thread.
 */
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JProgressBar;

public class UploadThread extends Thread {

    /**
     * The file being sent. uploadFile sets it before its headers are built, setHeaderAndFooter
     * reads its name and length, and run uses it in its error messages.
     */
    private File currentFile;
    private final static String lineEnd = "\r\n";
    /**
     * header, footer and request are rebuilt before every request by one of the two builders. They
     * are written in the order request, header, file bytes, footer.
     */
    private String header;
    private String footer;
    private String request;
    private URL url;
    /**
     * Replaced by a new connection for every request, including each piece and the done call.
     */
    private Socket sock;
    private JProgressBar progBar;
    private JButton btnB;
    private JButton btnU;
    private JLabel status;
    /**
     * Byte limit: a file of at most this size goes in one request, and a larger one goes in pieces
     * of this size.
     */
    private int uploadMax;
    private ArrayList<File> fileUploadList;
    /**
     * URL-encoded into the query of piece and done requests; the single-request path does not send
     * it.
     */
    private String path;

    /**
     * Only stores the arguments; nothing connects until run.
     */
    public UploadThread(URL u, JProgressBar bar, JButton btnBrowse, JButton btnUpload,
            JLabel stat, int postSize, ArrayList<File> fileUpList, String postPath) throws IOException, UnknownHostException {
        url = u;
        progBar = bar;
        btnB = btnBrowse;
        btnU = btnUpload;
        status = stat;
        uploadMax = postSize;
        fileUploadList = fileUpList;
        path = postPath;
    }

    public void run() {
        try {
            // While this thread runs, the upload button acts as cancel, and the applet interrupts
            // this thread when it is pressed with this label.
            btnU.setText("CANCEL");
            btnB.setEnabled(false);
            // After upload() returns, normally, by interrupt or by an IOException that the status
            // line then shows, the buttons go back to the idle state.
            upload();

        } catch (FileNotFoundException fnfe) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to
            // get its own message.
            System.out.println("File not found exception.");
            status.setText("File not found: " + currentFile.getName());
        } catch (IOException ioe) {
            System.out.println("IO Exception.");
            status.setText("UPLOAD failed: " + currentFile.getName());
        } finally {
            progBar.setVisible(false);
            btnU.setText("UPLOAD");
            // Upload stays disabled, so a new Browse selection is needed before another upload.
            btnU.setEnabled(false);
            btnB.setEnabled(true);
        }

    }

    private void upload() throws FileNotFoundException, IOException {

        uploadFile();

    }

    /**
     * Holds this object's monitor, which setProgress also takes.
     */
    private synchronized void uploadFile() throws FileNotFoundException, IOException {

        //iterate through the collection and get the files that were select
        for (int x = 0; x < fileUploadList.size(); x++) {

            currentFile = fileUploadList.get(x);

            // With the applet's limit of 500000, a 500000-byte file goes in one request and a
            // 500001-byte file goes to uploadFileLimit.
            if (currentFile.length() <= uploadMax) {
                //setup the progress bar
                progBar.setValue(0);
                status.setVisible(true);
                status.setText("UPLOADING: " + currentFile.getName());
                // The bar's range is the file size in bytes, and setProgress feeds it the running
                // total.
                progBar.setMaximum((int) currentFile.length());
                //link to the socket
                sock = getSocket();
                // Must come after currentFile is assigned, because the file's name and length go
                // into the headers and Content-Length.
                setHeaderAndFooter();

                //actual upload
                DataOutputStream output = new DataOutputStream(new BufferedOutputStream(sock.getOutputStream()));
                BufferedReader input = new BufferedReader(new InputStreamReader(sock.getInputStream()));

                // The flush pushes the request line, HTTP headers and part headers out before any
                // file bytes.
                output.writeBytes(request);
                output.writeBytes(header);
                output.flush();


                // Each pass writes the buffer read in the pass before and then reads the next one,
                // so the first read happens before the loop. A 2500-byte file goes out as 1024,
                // 1024 and 452 bytes. An empty file gets a zero-length buffer, so the loop is
                // skipped and only the header and footer are sent.
                FileInputStream fileStream = new FileInputStream(currentFile);
                int maxBufferSize = 1024;

                int bytesAvailable = fileStream.available();
                int bufferSize = Math.min(bytesAvailable, maxBufferSize);

                byte[] buffer = new byte[bufferSize];
                int total = 0;
                fileStream.read(buffer, 0, bufferSize);

                while (bytesAvailable > 0) {

                    // The interrupt is checked between buffers. Returning here leaves uploadFile
                    // entirely, so later files are not sent and the success message is skipped.
                    if (isInterrupted()) {

                        fileStream.close();
                        sock.close();
                        return;

                    } else {

                        total += bufferSize;
                        output.write(buffer, 0, bufferSize);
                        setProgress(total);
                        bytesAvailable = fileStream.available();
                        bufferSize = Math.min(bytesAvailable, maxBufferSize);
                        fileStream.read(buffer, 0, bufferSize);

                    }
                }

                fileStream.close();
                output.writeBytes(footer);
                output.flush();
                // Throws unless the reply is 2xx, which ends the whole list and makes run report
                // this file as failed.
                checkReply(input);

                // Closing a socket's stream also closes the socket.
                input.close();
                output.close();

            } else {
                //setup the progress bar
                progBar.setValue(0);
                status.setVisible(true);
                status.setText("UPLOADING: " + currentFile.getName());
                progBar.setMaximum((int) currentFile.length());
                //upload the file in chunks of at most uploadMax bytes
                uploadFileLimit(currentFile);


            }

        }
        // isInterrupted does not clear the flag, so a cancel seen anywhere during the list still
        // suppresses this message. The count is the size of the list.
        if (!isInterrupted()) {
            status.setText(fileUploadList.size() + " file(s) successfully uploaded!");

        }
    }

    /**
     * Sends the file as numbered pieces, each a separate POST whose part file name is ".[n]_"
     * followed by the file name, and then calls done. With uploadMax 500000, a 1200000-byte file
     * goes out as pieces 0, 1 and 2 of 500000, 500000 and 200000 bytes. Each full piece is read as
     * 204800, 204800 and then 90400 bytes.
     */
    public void uploadFileLimit(File file) throws FileNotFoundException, IOException {

        FileInputStream fileStream = new FileInputStream(file);

        // Size of each read inside a piece; uploadMax, not this value, bounds the piece itself.
        int maxBufferSize = 1024 * 200;
        int bytesAvailable = fileStream.available();
        int bufferSize = Math.min(bytesAvailable, maxBufferSize);
        int upChunck = 0;
        byte[] buffer = new byte[bufferSize];
        int total = 0;
        int count = 0;
        int lastChunk = 0;



        while (bytesAvailable > 0) {

            if (isInterrupted()) {

                fileStream.close();
                return;

            } else {

                //link to the socket
                sock = getSocket();

                // lastChunk holds the index of the last chunk started, not the number of chunks.
                // In the example above it is 2 for three chunks.
                lastChunk = count;
                //actual upload
                if (bytesAvailable < uploadMax) {

                    // When fewer than uploadMax bytes are left, as for the 200000-byte last piece,
                    // Content-Length must use the remaining bytes rather than the limit.
                    setHeaderAndFooterLimit(".[" + count + "]_" + file.getName(), bytesAvailable);

                } else {

                    System.out.println("UPLOAD MAX " + uploadMax);
                    setHeaderAndFooterLimit(".[" + count + "]_" + file.getName(), uploadMax);


                }

                DataOutputStream output = new DataOutputStream(new BufferedOutputStream(sock.getOutputStream()));
                BufferedReader input = new BufferedReader(new InputStreamReader(sock.getInputStream()));

                output.writeBytes(request);
                output.writeBytes(header);
                output.flush();

                // upChunck counts the bytes of this piece, and the loop stops at uploadMax or when
                // the file runs out.
                upChunck = 0;
                while (upChunck < uploadMax) {

                    bytesAvailable = fileStream.available();
                    bufferSize = Math.min(bytesAvailable, maxBufferSize);


                    // Cuts a read so the piece never exceeds uploadMax: after 409600 bytes, a
                    // further 204800 would pass 500000, so only 90400 are read.
                    if (bufferSize + upChunck > uploadMax) {

                        bufferSize = uploadMax - upChunck;

                    }

                    fileStream.read(buffer, 0, bufferSize);
                    total += bufferSize;
                    upChunck += bufferSize;
                    output.write(buffer, 0, bufferSize);
                    setProgress(total);

                    // bytesAvailable was sampled before this read, so the loop breaks only on a
                    // pass that read nothing. For the 200000-byte last piece, that is a second
                    // pass that writes zero bytes.
                    if (bytesAvailable == 0) {

                        break;
                    }
                } //end inner file loop

                // The next piece's size is what is left after this one.
                bytesAvailable = fileStream.available();
                // The footer and reply check finish this piece's request before the next piece
                // opens a new socket.
                output.writeBytes(footer);
                output.flush();
                checkReply(input);
                input.close();
                output.close();
                count++;
            }
        }
        fileStream.close();

        // done is sent only when no interrupt is pending.
        if (!isInterrupted()) {

            done(lastChunk, file);

        }
    }

    /**
     * Sends an empty POST whose query carries the last chunk index, the file name and the path.
     * It fails unless the server answers 2xx.
     */
    private void done(int count, File file) throws FileNotFoundException, IOException {

        //notify the server that all chunks of the file were uploaded
        sock = getSocket();
        DataOutputStream output = new DataOutputStream(new BufferedOutputStream(sock.getOutputStream()));

        // Query values are URL-encoded as UTF-8, so a name containing spaces or & stays one
        // parameter.
        String req = "POST " + url.toExternalForm() + "?ca=upload&cm=done&count=" + count + "&cf=" + URLEncoder.encode(file.getName(), "UTF-8")
                + "&path=" + URLEncoder.encode(path, "UTF-8") + " HTTP/1.1" + lineEnd;

        output.writeBytes(req);
        output.writeBytes("Host: " + url.getHost() + lineEnd);
        // Content-Length 0 followed by the blank line ends a request that has no body.
        output.writeBytes("Content-Length: 0" + lineEnd + lineEnd);

        output.flush();
        // The reply is read before the output stream is closed, because closing that stream closes
        // the socket.
        checkReply(new BufferedReader(new InputStreamReader(sock.getInputStream())));
        output.close();
    }

    /** Reads the status line of the server's answer and fails unless it is 2xx. */
    private void checkReply(BufferedReader input) throws IOException {
        String reply = input.readLine();
        // "HTTP/1.1 201 Created" passes, while "HTTP/1.1 302 Found" or a closed connection (null)
        // throws. Only the status line is read.
        if (reply == null || !reply.matches("HTTP/\\S+ 2\\d\\d.*")) {
            throw new IOException("Server answered: " + reply);
        }
    }

    public synchronized void setProgress(int value) {

        progBar.setValue(value);

    }

    /**
     * Returns a new connected socket: TLS for https, otherwise plain TCP to a configured proxy or
     * to the host itself.
     */
    private Socket getSocket() throws IOException, UnknownHostException {
        if (url.getProtocol().equalsIgnoreCase("https")) {

            // Use the default trust managers to validate the server certificate, and check its host name
            try {
                SSLContext sc = SSLContext.getInstance("SSL");
                sc.init(null, null, new SecureRandom());

                // getPort returns -1 when the URL names no port, so 443 is used here and 80 on the
                // plain path.
                if (url.getPort() > 0) {

                    return verifyHost(sc.getSocketFactory().createSocket(url.getHost(), url.getPort()));

                } else {
                    return verifyHost(sc.getSocketFactory().createSocket(url.getHost(), 443));
                }
            } catch (GeneralSecurityException e) {
                // A TLS setup failure is passed on with its cause, as a connect failure is.
                throw new IOException(e);
            }

        } else {

            Socket s = null;
            // Proxy settings come from deployment.proxy.* system properties. The proxy is used
            // only if its host is non-empty and its type is set and is not 0, 2 or -1.
            String proxyHost = System.getProperties().getProperty("deployment.proxy.http.host");
            String proxyPort = System.getProperties().getProperty("deployment.proxy.http.port");
            String proxyType = System.getProperties().getProperty("deployment.proxy.type");

            if (proxyHost != null && proxyType != null && !proxyHost.equalsIgnoreCase("") && !proxyType.equalsIgnoreCase("0") && !proxyType.equalsIgnoreCase("2") && !proxyType.equalsIgnoreCase("-1")) {

                System.out.println("PROXY HOST: " + proxyHost);
                System.out.println("PROXY PORT: " + proxyPort);
                System.out.println("PROXY TYPE: " + proxyType);

                try {
                    //return a socket connection to the proxy
                    s = new Socket(proxyHost, Integer.parseInt(proxyPort));

                } catch (NumberFormatException badPort) {

                    // An unparsable proxy port, including a missing one, since parseInt throws on
                    // null, falls back to a direct connection.
                    if (url.getPort() > 0) {

                        return new Socket(url.getHost(), url.getPort());

                    } else {
                        return new Socket(url.getHost(), 80);
                    }

                }
            } else {
                System.out.println(url.getPort());
                if (url.getPort() > 0) {

                    return new Socket(url.getHost(), url.getPort());

                } else {
                    return new Socket(url.getHost(), 80);
                }

            }
            // Reached only on the proxy path. The request line carries the full URL, which an HTTP
            // proxy uses to find the target.
            return s;
        }
    }

    /** Makes the TLS handshake check the server certificate against the URL's host name. */
    private Socket verifyHost(Socket socket) {
        // The cast holds because the socket comes from an SSLContext socket factory.
        SSLSocket ssl = (SSLSocket) socket;
        SSLParameters params = ssl.getSSLParameters();
        params.setEndpointIdentificationAlgorithm("HTTPS");
        // The changed parameters take effect only once they are set back on the socket.
        ssl.setSSLParameters(params);
        return ssl;
    }

    private void setHeaderAndFooterLimit(String fileName, int buff) throws IOException {

        this.header = new String();
        footer = new String();
        request = new String();
        String conHeader = "";
        long totalBytesSent = 0;

        footer = "\r\n--8555118255390--\r\n";
        // conHeader is never sent. It repeats the part header and footer that are sent, only so
        // their length can be added to buff.
        conHeader += "--8555118255390\r\n";
        // These three part lines must stay identical to the ones appended to header at the end, or
        // Content-Length will be wrong.
        conHeader += "Content-Disposition: form-data; name=\"userfile\"; ca=\"upload\"; filename=\"" + fileName + "\"" + "\r\n";
        conHeader += "Content-Type: application/octet-stream" + "\r\n\r\n";
        conHeader += footer;

        System.out.println("HEAD LENGTH" + conHeader.length());

        // Summed as a long. For a piece of buff bytes, the body is exactly the part header, the
        // bytes and the footer, so a 500000-byte piece gets 500000 plus conHeader's length.
        totalBytesSent = conHeader.length() + (long) buff;

        //Build the request
        request = "POST " + url.toExternalForm() + "?path=" + URLEncoder.encode(path, "UTF-8") + " HTTP/1.1" + "\r\n";

        // In this builder, header carries all the HTTP headers as well as the part header, and
        // request holds only the request line.
        header += "Host: " + url.getHost() + (url.getPort() > 0 ? ":" + url.getPort() : "") + "\r\n";
        header += "Accept: application/x-shockwave-flash,text/xml,application/xml,application/xhtml+xml,text/html;q=0.9,text/plain;q=0.8,image/png,*/*;q=0.5" + "\r\n";
        header += "Accept-Language: en-us,en;q=0.5" + "\r\n";
        header += "Accept-Encoding: gzip,deflate" + "\r\n";
        header += "Accept-Charset: ISO-8859-1,utf-8;q=0.7,*;q=0.7" + "\r\n";
        header += "Keep-Alive: 300" + "\r\n";
        header += "Connection: keep-alive" + "\r\n";
        // Body delimiter lines are "--" plus this boundary, and the footer adds a trailing "--" to
        // close the body.
        header += "Content-Type: multipart/form-data; boundary=8555118255390" + "\r\n";
        header += "Content-Length: " + totalBytesSent + "\r\n" + "\r\n";
        header += "--8555118255390" + "\r\n";
        header += "Content-Disposition: form-data; name=\"userfile\"; ca=\"upload\"; filename=\"" + fileName + "\"" + "\r\n";
        header += "Content-Type: application/octet-stream" + "\r\n\r\n";

    }

    /**
     * The request string holds the request line and HTTP headers, header holds the "ca" part and
     * the "userfile" part's headers, and footer the closing delimiter. Content-Length counts header,
     * the file and footer.
     */
    private void setHeaderAndFooter() {

        //initialize the header, footer
        this.header = new String();
        this.footer = new String();
        this.request = new String();

        // The footer's leading CRLF ends the file data before the closing delimiter line.
        footer += "\r\n" + "---------------------------8555118255390--" + "\r\n";

        header += "---------------------------8555118255390" + "\r\n";
        // A form field ca=upload goes first as its own part, ahead of the file part.
        header += "Content-Disposition: form-data; name=\"ca\"" + "\r\n\r\n";
        header += "upload" + "\r\n";
        header += "---------------------------8555118255390" + "\r\n";
        header += "Content-Disposition: form-data; name=\"userfile\"; filename=\"" + currentFile.getName() + "\"" + "\r\n";
        header += "Content-Type: application/octet-stream" + "\r\n\r\n";

        //Build the request
        request = "POST " + url.toExternalForm() + "?AspxAutoDetectCookieSupport=1 HTTP/1.1" + "\r\n";
        request += "Accept: text/xml,text/html" + "\r\n";
        request += "Host: " + url.getHost() + (url.getPort() > 0 ? ":" + url.getPort() : "") + "\r\n";
        request += "Content-Type: multipart/form-data; boundary=-------------------------8555118255390" + "\r\n";
        // Computed after header and footer are built. writeBytes sends one byte per char, so the
        // char counts equal the bytes sent.
        request += "Content-Length: " + (header.length() + currentFile.length() + footer.length()) + "\r\n" + "\r\n";

    }
}
