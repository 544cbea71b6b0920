// Stand-in for the SafeDK runtime's tracked response stream: reads through to the real stream and counts the bytes, logged when the connection is finished.
package com.safedk.android.internal;

import com.safedk.android.utils.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class f extends InputStream {
    private final String mSdk;
    private final String mUrl;
    private final InputStream mIn;
    private long mBytesRead;
    private HttpURLConnection mConnection;

    public f(String sdk, String url, InputStream in) {
        mSdk = sdk;
        mUrl = url;
        mIn = in;
    }

    @Override
    public int read() throws IOException {
        int b = mIn.read();
        if (b >= 0) {
            mBytesRead++;
        }
        return b;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        int count = mIn.read(buffer, offset, length);
        if (count > 0) {
            mBytesRead += count;
        }
        return count;
    }

    @Override
    public int available() throws IOException {
        return mIn.available();
    }

    @Override
    public void close() throws IOException {
        mIn.close();
    }

    public void a(HttpURLConnection connection) {
        mConnection = connection;
    }

    public void a() {
        String type = mConnection != null ? mConnection.getContentType() : null;
        Logger.d("SafeDKNetwork", mSdk + " finished " + mUrl + ": " + mBytesRead + " bytes read, content type " + type);
    }
}
