package expo.modules.wacapture;

public final class R {
  private R() {}
}
