// Stand-in for the app runtime (io.dcloud SDK): the manager a feature is initialised with.
package io.dcloud.common.DHInterface;

public abstract class AbsMgr {
}
