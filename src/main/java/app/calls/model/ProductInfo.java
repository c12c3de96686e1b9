package app.calls.model;

/**
 * A product that may be bought in the app.
 */
public interface ProductInfo {

    String getProductId();
}
