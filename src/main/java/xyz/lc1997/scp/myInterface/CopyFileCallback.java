/*
 * Single callback method with no arguments and no result.
 */
package xyz.lc1997.scp.myInterface;

public interface CopyFileCallback {
    void callback();
}
