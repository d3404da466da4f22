/*
 * Six constant keys, one per cone kind listed below.
 */
package privelix.fusion;

public enum QConeKey { InQCone, InRotatedQCone, InPExpCone, InPPowCone, InDExpCone, InDPowCone }
