package com.elreren.wallet.dappbrowser;

public final class R {
  private R() {}
}
