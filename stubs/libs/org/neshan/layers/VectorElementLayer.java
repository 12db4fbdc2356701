// A small stand-in for the Neshan map SDK (neshan-android-sdk:mobile-sdk, org.neshan.*), written
// from this app's calls.
package org.neshan.layers;

import org.neshan.vectorelements.VectorElement;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A layer of vector elements. Elements may be added and cleared from any thread.
 */
public class VectorElementLayer extends Layer {

    private final List<VectorElement> elements = new CopyOnWriteArrayList<>();
    private volatile VectorElementEventListener vectorElementEventListener;

    public void add(VectorElement element) {
        elements.add(element);
        notifyChanged();
    }

    public void clear() {
        elements.clear();
        notifyChanged();
    }

    public List<VectorElement> getAll() {
        return elements;
    }

    public void setVectorElementEventListener(VectorElementEventListener listener) {
        vectorElementEventListener = listener;
    }

    public VectorElementEventListener getVectorElementEventListener() {
        return vectorElementEventListener;
    }
}
