/*
 * Declares the one call through which a focused embedded page item takes over input.
 */
package unnamed;

/**
 * What a type-768 page item holds in Page.itemActions; PageView (an embedded frame) is one.
 * Focusing such an item hands control to it through activate.
 */
public interface Activatable {

    public void activate();
}
