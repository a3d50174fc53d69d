/*
 * Callback contract with a single method that a caller invokes to report that a refresh finished
 * successfully.
 */
package it.weltenex.elise.interfaces;

public interface RefreshCompletedInterface {

    void refreshCompletedSuccessfully();
}
