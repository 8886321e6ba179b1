// Stand-in for Play In-App Review's ReviewInfo: the ticket that lets one review flow start.
package com.google.android.play.core.review;

public abstract class ReviewInfo {
}
