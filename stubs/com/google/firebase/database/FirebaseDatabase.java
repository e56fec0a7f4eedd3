// Stand-in for the Firebase Realtime Database: one in-memory tree per JVM, shared by every
// reference, with value and child listeners called on the main thread; not the real SDK.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class FirebaseDatabase
{
    private static final FirebaseDatabase sInstance = new FirebaseDatabase();
    private static final Object           LOCK      = new Object();

    // A node is null (no data), a TreeMap of its non-null children by key, an unmodifiable
    // List, or a Long, Double, Boolean or String. A node is never changed once stored: a
    // write copies the maps along its path, so listeners can keep the nodes they last saw.
    private static Object                   sRoot;
    private static final List<Registration> sRegistrations       = new ArrayList<>();
    private static final List<String>       sOnDisconnectRemoves = new ArrayList<>();
    private static long                     sLastPushTime;
    private static int                      sPushCounter;

    public static FirebaseDatabase getInstance()
    {
        return sInstance;
    }

    public DatabaseReference getReference(String path)
    {
        return new DatabaseReference(path);
    }

    public void goOnline()
    {
        // the in-memory tree is always reachable
    }

    /** Does the removals asked for with onDisconnect(). */
    public void goOffline()
    {
        synchronized (LOCK)
        {
            for (String path : sOnDisconnectRemoves)
                write(path, null);
            sOnDisconnectRemoves.clear();
        }
    }

    static String cleanPath(String path)
    {
        StringBuilder clean = new StringBuilder();
        for (String segment : path.split("/"))
        {
            if (segment.isEmpty())
                continue;
            if (clean.length() > 0)
                clean.append('/');
            clean.append(segment);
        }
        return clean.toString();
    }

    /** The node at a clean path below the given node. */
    static Object read(Object node, String path)
    {
        if (path.isEmpty())
            return node;
        for (String segment : path.split("/"))
        {
            if (!(node instanceof TreeMap))
                return null;
            node = ((TreeMap<?, ?>) node).get(segment);
        }
        return node;
    }

    static void write(String path, Object value)
    {
        Object node = toNode(value);
        synchronized (LOCK)
        {
            // Path segments are not checked here, while the real database rejects keys that
            // contain '.', '#', '$', '[' or ']'.
            Object root = put(sRoot, path.isEmpty() ? new String[0] : path.split("/"), 0, node);
            if (root == sRoot)
                return;
            sRoot = root;
            for (Registration registration : sRegistrations)
                registration.refresh();
        }
    }

    /** The new node, or the same node when nothing changes. */
    @SuppressWarnings("unchecked")
    private static Object put(Object node, String[] segments, int index, Object value)
    {
        if (index == segments.length)
            return Objects.equals(node, value) ? node : value;

        Object oldChild = node instanceof TreeMap ? ((TreeMap<String, Object>) node).get(segments[index]) : null;
        Object newChild = put(oldChild, segments, index + 1, value);
        if (newChild == oldChild)
            return node;

        TreeMap<String, Object> map = node instanceof TreeMap ? new TreeMap<>((TreeMap<String, Object>) node) : new TreeMap<>();
        if (newChild == null)
            map.remove(segments[index]);
        else
            map.put(segments[index], newChild);
        return map.isEmpty() ? null : map;
    }

    /** A stored copy of a value written by the app. */
    private static Object toNode(Object value)
    {
        if (value == null || value instanceof String || value instanceof Boolean)
            return value;
        if (value instanceof Double || value instanceof Float)
            return ((Number) value).doubleValue();
        if (value instanceof Number)
            return ((Number) value).longValue();
        if (value instanceof Map)
        {
            TreeMap<String, Object> map = new TreeMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet())
            {
                Object child = toNode(entry.getValue());
                if (child != null)
                    map.put(String.valueOf(entry.getKey()), child);
            }
            return map.isEmpty() ? null : map;
        }
        // Lists stay lists here, while the real database stores them as children keyed "0", "1"
        // and so on, so here read(), child snapshots and child listeners cannot reach an item by
        // its index.
        if (value instanceof List)
        {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value)
                list.add(toNode(item));
            return list.isEmpty() ? null : Collections.unmodifiableList(list);
        }
        // Any other object, such as an app class with getters, is rejected here, where the real
        // database turns such an object into a map of its properties.
        throw new IllegalArgumentException("Unsupported value type: " + value.getClass().getName());
    }

    /** A fresh copy of a node, with HashMap for maps and ArrayList for lists. */
    static Object toPublic(Object node)
    {
        if (node instanceof Map)
        {
            HashMap<String, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) node).entrySet())
                map.put((String) entry.getKey(), toPublic(entry.getValue()));
            return map;
        }
        if (node instanceof List)
        {
            ArrayList<Object> list = new ArrayList<>();
            for (Object item : (List<?>) node)
                list.add(toPublic(item));
            return list;
        }
        return node;
    }

    static String nextPushKey()
    {
        synchronized (LOCK)
        {
            // Unlike the real push key, which encodes the time in a 64-character alphabet and ends
            // in random characters, this key is the millisecond time and a per-millisecond counter
            // in decimal digits; both sort in push order.
            long now = System.currentTimeMillis();
            if (now > sLastPushTime)
            {
                sLastPushTime = now;
                sPushCounter  = 0;
            }
            else
            {
                sPushCounter++;
            }
            return String.format(Locale.US, "-%013d%06d", sLastPushTime, sPushCounter);
        }
    }

    static void removeOnDisconnect(String path)
    {
        synchronized (LOCK)
        {
            sOnDisconnectRemoves.add(path);
        }
    }

    static void addValueListener(DatabaseReference ref, ValueEventListener listener)
    {
        synchronized (LOCK)
        {
            ValueRegistration registration = new ValueRegistration(ref, listener);
            sRegistrations.add(registration);
            registration.refresh();
        }
    }

    static void addChildListener(DatabaseReference ref, int limit, ChildEventListener listener)
    {
        synchronized (LOCK)
        {
            ChildRegistration registration = new ChildRegistration(ref, limit, listener);
            sRegistrations.add(registration);
            registration.refresh();
        }
    }

    /** limit 0 removes the listener from the location and from every limited query on it. */
    static void removeListener(String path, int limit, Object listener)
    {
        synchronized (LOCK)
        {
            Iterator<Registration> it = sRegistrations.iterator();
            while (it.hasNext())
            {
                Registration registration = it.next();
                if (registration.mListener == listener && registration.mRef.mPath.equals(path)
                        && (limit == 0 || registration.mLimit == limit))
                {
                    registration.mActive = false;
                    it.remove();
                }
            }
        }
    }

    /** A listener on a location. refresh() runs under LOCK after every change of the tree. */
    private abstract static class Registration
    {
        final DatabaseReference mRef;
        final int               mLimit;
        final Object            mListener;
        volatile boolean        mActive = true;

        Registration(DatabaseReference ref, int limit, Object listener)
        {
            mRef      = ref;
            mLimit    = limit;
            mListener = listener;
        }

        abstract void refresh();

        /** Runs the events on the main thread, in order, while the listener stays registered. */
        void deliver(final List<Runnable> events)
        {
            new Handler(Looper.getMainLooper()).post(() -> {
                for (Runnable event : events)
                {
                    if (mActive)
                        event.run();
                }
            });
        }
    }

    private static class ValueRegistration extends Registration
    {
        private boolean mFired;
        private Object  mLast;

        ValueRegistration(DatabaseReference ref, ValueEventListener listener)
        {
            super(ref, 0, listener);
        }

        /**
         * onCancelled is never called here, because no security rules are checked, while the real
         * database cancels a listener that its rules deny.
         */
        @Override
        void refresh()
        {
            Object node = read(sRoot, mRef.mPath);
            if (mFired && Objects.equals(node, mLast))
                return;
            mFired = true;
            mLast  = node;
            DataSnapshot snapshot = new DataSnapshot(mRef, node);
            deliver(Collections.singletonList(() -> ((ValueEventListener) mListener).onDataChange(snapshot)));
        }
    }

    private static class ChildRegistration extends Registration
    {
        private TreeMap<String, Object> mLast = new TreeMap<>();

        ChildRegistration(DatabaseReference ref, int limit, ChildEventListener listener)
        {
            super(ref, limit, listener);
        }

        @Override
        void refresh()
        {
            TreeMap<String, Object> window = window(read(sRoot, mRef.mPath));
            if (window.equals(mLast))
                return;

            ChildEventListener listener = (ChildEventListener) mListener;
            List<Runnable> events = new ArrayList<>();
            for (Map.Entry<String, Object> entry : mLast.entrySet())
            {
                if (!window.containsKey(entry.getKey()))
                {
                    DataSnapshot snapshot = new DataSnapshot(mRef.child(entry.getKey()), entry.getValue());
                    events.add(() -> listener.onChildRemoved(snapshot));
                }
            }
            String previous = null;
            for (Map.Entry<String, Object> entry : window.entrySet())
            {
                Object old = mLast.get(entry.getKey());
                if (old == null || !old.equals(entry.getValue()))
                {
                    DataSnapshot snapshot = new DataSnapshot(mRef.child(entry.getKey()), entry.getValue());
                    String previousKey = previous;
                    if (old == null)
                        events.add(() -> listener.onChildAdded(snapshot, previousKey));
                    else
                        events.add(() -> listener.onChildChanged(snapshot, previousKey));
                }
                previous = entry.getKey();
            }
            mLast = window;
            deliver(events);
        }

        /** The children of a node, only the last mLimit of them in key order when limited. */
        @SuppressWarnings("unchecked")
        private TreeMap<String, Object> window(Object node)
        {
            if (!(node instanceof TreeMap))
                return new TreeMap<>();
            TreeMap<String, Object> children = (TreeMap<String, Object>) node;
            // Keys sort as plain strings here, so "10" comes before "9"; the real database puts
            // integer-like keys first in numeric order, which changes both this last-limit window
            // and the previous-key argument of child events.
            if (mLimit <= 0 || children.size() <= mLimit)
                return children;
            Iterator<String> keys = children.descendingKeySet().iterator();
            String first = null;
            for (int i = 0; i < mLimit; i++)
                first = keys.next();
            return new TreeMap<>(children.tailMap(first, true));
        }
    }
}
