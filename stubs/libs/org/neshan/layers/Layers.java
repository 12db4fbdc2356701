// A small stand-in for the Neshan map SDK (neshan-android-sdk:mobile-sdk, org.neshan.*), written
// from this app's calls.
package org.neshan.layers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A map view's layers, drawn first to last.
 */
public class Layers {

    private final List<Layer> layers = new CopyOnWriteArrayList<>();
    private final Runnable onChange;

    /** onChange runs (from any thread) when the list or a layer in it changes. */
    public Layers(Runnable onChange) {
        this.onChange = onChange;
    }

    public void add(Layer layer) {
        layer.setOnChange(onChange);
        layers.add(layer);
        onChange.run();
    }

    public void insert(int index, Layer layer) {
        layer.setOnChange(onChange);
        layers.add(index, layer);
        onChange.run();
    }

    /** A snapshot-safe view of the layers, for drawing and hit testing. */
    public List<Layer> getAll() {
        return layers;
    }
}
