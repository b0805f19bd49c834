// Stand-in for a kit of the Fabric SDK, which is not served here.
package io.fabric.sdk.android;

public abstract class Kit {
}
