// Stand-in for Audience Network's Ad: no ad service runs here.
package com.facebook.ads;

public interface Ad {
}
