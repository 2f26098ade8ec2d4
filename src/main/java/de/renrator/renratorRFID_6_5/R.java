package de.renrator.renratorRFID_6_5;

public final class R {
   private R() {};
}
