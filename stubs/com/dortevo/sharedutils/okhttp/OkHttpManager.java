// Stand-in for the maker's sharedutils library: the app-wide OkHttp client and the plain
// GET/HEAD requests made through it. The client resolves names through the stored DNS choice:
// the system's (type 0), or the stored preset servers asked with dnsjava (type 3). The JVM
// setting -Ddns.server=host:port points those servers at a DNS server on this machine.
package com.dortevo.sharedutils.okhttp;

import android.app.ActivityThread;

import com.dortevo.sharedutils.prefs.GlobalPreferences;

import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.ExtendedResolver;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.Section;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.Type;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Dns;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class OkHttpManager {
    private static OkHttpManager sInstance;
    private final OkHttpClient mClient;

    private OkHttpManager() {
        // The callers hand no context: the settings are read through the running application.
        GlobalPreferences prefs = GlobalPreferences.instance(ActivityThread.currentApplication());
        mClient = new OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .dns(prefs.getPreferredDnsType() == 3
                        ? hostname -> lookup(hostname, prefs.getCustomDnsPrimary(), prefs.getCustomDnsSecondary())
                        : Dns.SYSTEM)
                .build();
    }

    /** The IPv4 addresses of hostname, asked of the given DNS servers (or of -Ddns.server). */
    private static List<InetAddress> lookup(String hostname, String primary, String secondary) throws UnknownHostException {
        try {
            String local = System.getProperty("dns.server");
            Resolver resolver = local != null
                    ? new SimpleResolver(new InetSocketAddress(local.substring(0, local.lastIndexOf(':')),
                            Integer.parseInt(local.substring(local.lastIndexOf(':') + 1))))
                    : new ExtendedResolver(new String[] {primary, secondary});
            Message answer = resolver.send(Message.newQuery(
                    Record.newRecord(Name.fromString(hostname, Name.root), Type.A, DClass.IN)));
            List<InetAddress> found = new ArrayList<>();
            for (Record record : answer.getSection(Section.ANSWER)) {
                if (record instanceof ARecord) {
                    found.add(((ARecord) record).getAddress());
                }
            }
            if (!found.isEmpty()) {
                return found;
            }
        } catch (IOException e) {
            throw (UnknownHostException) new UnknownHostException(hostname).initCause(e);
        }
        throw new UnknownHostException(hostname);
    }

    public static synchronized OkHttpManager instance() {
        if (sInstance == null) {
            sInstance = new OkHttpManager();
        }
        return sInstance;
    }

    /**
     * Drops the shared client, so that the next {@link #instance()} builds a new one (after a
     * network setting changed).
     */
    public static synchronized void unhold() {
        sInstance = null;
    }

    public OkHttpClient getClient() {
        return mClient;
    }

    public Response doGetRequest(String url) throws IOException {
        return mClient.newCall(new Request.Builder().url(url).get().build()).execute();
    }

    /**
     * A HEAD request whose redirects are not followed, so the caller can read the 3xx status
     * and its Location header.
     */
    public Response doHeadRequest(String url) throws IOException {
        OkHttpClient client = mClient.newBuilder()
                .followRedirects(false)
                .followSslRedirects(false)
                .build();
        return client.newCall(new Request.Builder().url(url).head().build()).execute();
    }
}
