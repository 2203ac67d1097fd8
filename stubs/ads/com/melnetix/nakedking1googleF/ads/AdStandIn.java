package com.melnetix.nakedking1googleF.ads;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the ad network, which is not rebuilt: it records each ad request and shows nothing.
 */
public class AdStandIn {
    public static final List<Integer> requests = new ArrayList<>();

    public static void show(int kind) {
        requests.add(kind);
    }
}
