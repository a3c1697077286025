package com.elreren.wallet.pushprivacy;

public final class R {
  private R() {}
}
