package expo.modules.ignitiontuya;

/** @noinspection ALL*/
public final class R {
  private R() {
  }
}
