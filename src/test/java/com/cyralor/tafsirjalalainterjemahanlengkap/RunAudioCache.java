package com.cyralor.tafsirjalalainterjemahanlengkap;

import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Runs AudioCacheService in its host, Robolectric, for the README's start command:
 * <code>mvn -q test -Dtest=RunAudioCache -Dstate=FILE -Dsteps="STEP; STEP; ..."</code>. A step is an
 * action name and an optional argument, such as <code>DOWNLOAD http://127.0.0.1:8000/a.mp3</code>: the
 * argument goes in FROM_URI for DOWNLOAD and DELETE, in FILENAME for the others. It prints every
 * broadcast of the service, then whether each URI of the steps is cached, and where.
 */
@RunWith(RobolectricTestRunner.class)
public class RunAudioCache {

    @Test
    public void run() {
        Host host = new Host();
        // An empty or unset state leaves the service's cache as it is.
        String state = System.getProperty("state", "");
        if (state.length() > 0) {
            host.service.switchCache(state, true);
            // The switch has to settle before the first step, or its broadcasts mix with the
            // steps'.
            Host.settle();
        }
        // Keeps the order in which URIs first appear and reports a URI given twice only once.
        Set<String> uris = new LinkedHashSet<String>();
        for (String step : System.getProperty("steps", "").split(";")) {
            // The limit of 2 keeps spaces inside the argument; "DOWNLOAD a b" gives the argument
            // "a b".
            String[] words = step.trim().split("\\s+", 2);
            // An empty step, or an unset steps property, is skipped.
            if (words[0].length() <= 0)
                continue;
            String argument = words.length > 1 ? words[1] : null;
            boolean uri = words[0].equals("DOWNLOAD") || words[0].equals("DELETE");
            if (uri && argument != null)
                uris.add(argument);
            host.send(words[0], argument == null ? null : uri ? "FROM_URI" : "FILENAME", argument);
        }
        for (Intent intent : host.broadcasts) {
            StringBuilder line = new StringBuilder(intent.getAction().substring(Host.BROADCAST.length()));
            Bundle extras = intent.getExtras();
            for (String key : extras.keySet())
                line.append(' ').append(key.substring(Host.EXTRA.length())).append('=').append(extras.get(key));
            System.out.println(line);
        }
        for (String uri : uris)
            System.out.println(uri + " cached=" + host.service.isItemCached(uri) + " path=" + host.service.getItemPath(uri));
        host.close();
    }
}
