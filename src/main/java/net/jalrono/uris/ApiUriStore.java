/*
 * Keeps a ranked list of API server entries, cached encoded on disk and seeded with built-in
 * defaults when the cache is empty. Callers take the top-rated entry through getBestUri and report
 * outcomes with markGood or markBad. Each change schedules a delayed write of the whole list. When
 * no entry is available, the next of four host sources is asked for more entries, and each source
 * is tried at most once for the life of the store.
 */
package net.jalrono.uris;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.jalrono.server.ServerEntry;
import net.jalrono.serverlist.DropboxSource;
import net.jalrono.serverlist.FirebaseSource;
import net.jalrono.serverlist.GoogleDocsSource;
import net.jalrono.serverlist.HostSource;
import net.jalrono.serverlist.StaticSource;
import net.jalrono.utils.DelayedTask;
import net.jalrono.utils.FileUtils;
import net.jalrono.utils.StorageCodec;

import org.json.JSONArray;
import org.json.JSONException;

public class ApiUriStore {

    private static final String TAG = ApiUriStore.class.getSimpleName();

    private static final ServerEntry[] defaultUris = {
            ServerEntry.create("aHR0cHM6Ly93d3cuaGlkZW1hbi5uZXQvYXBpL2NhbGw=", 0),
            ServerEntry.create("aHR0cDovL3d3dy5oaWRlbWFuLm5ldC9hcGkvY2FsbA==", 0),
    };

    private final String cachePath;
    private final List<ServerEntry> uris;
    private final UriSaver saver;
    private final List<HostSource> fetchers;
    /**
     * Set while one source request is outstanding; it blocks starting another.
     */
    private volatile boolean fetching;
    /**
     * Only increases, so once all four sources have been used no more fetching happens.
     */
    private int fetcherIndex;

    public ApiUriStore(Context context) {
        cachePath = context.getCacheDir() + "/api_uris";
        saver = new UriSaver();

        fetchers = new ArrayList<>();
        fetchers.add(new GoogleDocsSource());
        fetchers.add(new DropboxSource());
        fetchers.add(new FirebaseSource());
        fetchers.add(new StaticSource());

        // readUris returns a mutable ArrayList, so the defaults can be appended to it.
        uris = readUris(cachePath);
        if (uris.isEmpty()) {
            uris.addAll(Arrays.asList(defaultUris));
        }
    }

    private static List<ServerEntry> readUris(String path) {
        final List<ServerEntry> result = new ArrayList<>();
        String json = FileUtils.read(path);
        if (json != null) {
            json = StorageCodec.decode(json);
            try {
                JSONArray array = new JSONArray(json);
                for (int i = 0; i < array.length(); i++) {
                    // Entries parsed before a JSON error are kept; the rest of the array is
                    // dropped.
                    result.add(ServerEntry.fromJson(array.getJSONObject(i)));
                }
            } catch (JSONException ignored) {
            }
        }

        return result;
    }

    private void fetchNextSource() {
        if (fetching) {
            return;
        }
        if (fetcherIndex < fetchers.size()) {
            fetching = true;
            final HostSource source = fetchers.get(fetcherIndex++);
            source.fetch(new HostSource.Callback() {
                @Override
                public void onError() {
                    fetching = false;
                    // An error moves straight on to the next source, while a load stops after one
                    // source even if it added no new entry.
                    fetchNextSource();
                }

                @Override
                public void onLoaded(List<ServerEntry> hosts) {
                    for (int i = 0, len = hosts.size(); i < len; i++) {
                        addUri(hosts.get(i));
                    }
                    fetching = false;
                }
            });
        }
    }

    private static void writeUris(String path, List<ServerEntry> uris) {
        String json = null;
        try {
            JSONArray array = new JSONArray();
            for (int i = 0, len = uris.size(); i < len; i++) {
                array.put(uris.get(i).toJson());
            }
            json = array.toString();
        } catch (JSONException ignored) {
        }
        if (json != null) {
            // If building the JSON fails, nothing is written and the previous cache file stays.
            FileUtils.writeString(path, StorageCodec.encode(json));
        }
    }

    private boolean containsUri(String uri) {
        for (int i = 0, len = uris.size(); i < len; i++) {
            if (uris.get(i).uri.equals(uri)) {
                return true;
            }
        }
        return false;
    }

    private void removeSlowest() {
        int minRating = Integer.MAX_VALUE;
        int index = -1;
        for (int i = 0, len = uris.size(); i < len; i++) {
            int rating = uris.get(i).getRating();
            if (rating < minRating) {
                minRating = rating;
                index = i;
            }
        }
        // Strict less-than keeps the first of equally low entries, which may be the one just
        // added.
        uris.remove(index);
    }

    private void addUri(ServerEntry entry) {
        synchronized (uris) {
            // Duplicates are matched on the uri string only.
            if (containsUri(entry.uri)) {
                return;
            }
            uris.add(entry);
            // Adding the 61st entry removes one, so the list never exceeds 60.
            if (uris.size() > 60) { // remove lowest rated if size is too big
                removeSlowest();
            }
        }
        saver.schedule();
    }

    public ServerEntry getBestUri() {
        synchronized (uris) {
            ServerEntry bestEntry = null;
            boolean hasAvailable = false;
            for (int i = 0, len = uris.size(); i < len; i++) {
                ServerEntry entry = uris.get(i);
                if (entry.isAvailable()) {
                    hasAvailable = true;
                }
                // The highest rating wins regardless of availability, and ties keep the earlier
                // entry. The list is never empty here, since defaults fill it and trimming happens
                // only above 60.
                if (bestEntry == null || bestEntry.getRating() < entry.getRating()) {
                    bestEntry = entry;
                }
            }
            // Fetching starts only when every entry is unavailable, and the best unavailable entry
            // is still returned.
            if (!hasAvailable) {
                // download new ones
                fetchNextSource();
            }
            return bestEntry;
        }
    }

    public void markGood(ServerEntry entry) {
        entry.incrementRating();
        saver.schedule();
    }

    public void markBad(ServerEntry entry) {
        // Disabling does not remove the entry; it stays in the list and in the cache.
        entry.disable();
        saver.schedule();
    }

    /**
     * Persists the whole list through writeUris each time execute runs, then calls finish.
     */
    private final class UriSaver extends DelayedTask {

        private UriSaver() {
            super(5000);
        }

        @Override
        protected void execute() {
            writeUris(cachePath, uris);
            finish();
        }
    }
}
