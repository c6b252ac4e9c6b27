package android.content.pm;

/**
 * Stand-in: the hidden platform interface that SilentInstaller names as a type in its reflection
 * call. It is gone from the SDK 35 class library, so only the bare type is kept here.
 */
public interface IPackageInstallObserver {
}
