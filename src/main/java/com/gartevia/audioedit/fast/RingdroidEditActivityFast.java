package com.gartevia.audioedit.fast;

import com.gartevia.audioedit.RingdroidEditActivity;

/**
 * The editor for every format but ogg; it works as RingdroidEditActivity does.
 */
public class RingdroidEditActivityFast extends RingdroidEditActivity {
}
