/*
 * Stand-in for the ad SDK's AdRequest, written for this project: the ad service is not rebuilt here.
 * A request carries nothing; AdView.loadAd takes it and fetches no ad.
 */
package com.google.ads;

/**
 * Unlike the ad SDK's AdRequest, this one has no fields or methods.
 */
public class AdRequest {
}
