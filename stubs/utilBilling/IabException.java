/*
 * Stand-in for the in-app billing helper's IabException, written for this project: the store is
 * not rebuilt here, and nothing throws it.
 */
package utilBilling;

/**
 * Unlike the billing helper's IabException, this one carries no IabResult.
 */
public class IabException extends Exception {
}
