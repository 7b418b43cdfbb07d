/*
 * Single-method listener that receives one string id.
 */
package xyz.lc1997.scp.myInterface;

public interface OnGeneralTitlePositiveButtonClick {
    void onGeneralTitlePositiveButtonClick(String id);
}
