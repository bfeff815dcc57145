package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the expansion downloader library: starts the download service and connects its
 * clients, which hear of each state the service reports while they are connected (in this
 * process; the library's messengers are not rebuilt).
 */
public class DownloaderClientMarshaller {
    private static final List<IDownloaderClient> sConnected = new ArrayList<IDownloaderClient>();

    /** Starts the service; notificationClient is what a download notification would open (none is shown here). */
    public static void startDownloadServiceIfRequired(Context context, PendingIntent notificationClient, Class<?> serviceClass) {
        // The library's method checks whether the expansion files still need downloading and
        // returns a code saying so; this stub always requests a service start and returns nothing.
        context.startService(new Intent(context, serviceClass));
    }

    public static IStub CreateStub(final IDownloaderClient client, Class<?> serviceClass) {
        return new IStub() {
            public void connect(Context context) {
                synchronized (sConnected) {
                    if (!sConnected.contains(client)) {
                        sConnected.add(client);
                    }
                }
            }

            public void disconnect(Context context) {
                synchronized (sConnected) {
                    sConnected.remove(client);
                }
            }
        };
    }

    /** Called by the service: each connected client hears of its new state. */
    public static void reportState(int newState) {
        List<IDownloaderClient> clients;
        synchronized (sConnected) {
            clients = new ArrayList<IDownloaderClient>(sConnected);
        }
        for (IDownloaderClient client : clients) {
            client.onDownloadStateChanged(newState);
        }
    }
}
