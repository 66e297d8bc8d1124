// Stand-in for Google Play services tasks (play-services-tasks): CancellationToken, only as the
// type of an argument the app leaves null.
package com.google.android.gms.tasks;

public abstract class CancellationToken {
}
