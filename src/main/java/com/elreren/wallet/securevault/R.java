package com.elreren.wallet.securevault;

public final class R {
  private R() {}
}
