package net.lorletix.blocker.check.combat;

import java.util.UUID;

/**
 * Everything a combat check needs to pass judgment on a single hit.
 *
 * @param targetId        who was hit
 * @param targetName      their name at the time of the hit
 * @param eyeX            where the attacker's eye was, in world coordinates
 * @param eyeY
 * @param eyeZ
 * @param lookX           normalised look direction
 * @param lookY
 * @param lookZ
 * @param targetX         the target's feet
 * @param targetY
 * @param targetZ
 * @param targetWidth     the target's bounding box width
 * @param targetHeight    the target's bounding box height
 * @param distanceNow     current distance to the target
 * @param distanceCompensated
 *                        minimum distance to the positions the target had
 *                        inside the attacker's ping window; a huge value
 *                        when there was nothing to measure
 * @param lineOfSight     false if a full block was in between
 * @param targetIsPlayer  whether the target is a player
 * @param attackerCreative whether the attacker was in creative
 * @param ping            the attacker's ping at the time of the hit
 * @param time            clock instant of the hit
 * @param sinceLastAttack milliseconds since this same attacker's previous hit
 * @param sameTargetAsBefore
 *                        whether the previous hit was against the same target
 */
public record AttackSample(
    UUID targetId,
    String targetName,
    double eyeX, double eyeY, double eyeZ,
    double lookX, double lookY, double lookZ,
    double targetX, double targetY, double targetZ,
    double targetWidth,
    double targetHeight,
    double distanceNow,
    double distanceCompensated,
    boolean lineOfSight,
    boolean targetIsPlayer,
    boolean attackerCreative,
    int ping,
    long time,
    long sinceLastAttack,
    boolean sameTargetAsBefore)
{
    /**
     * Cosine of the angle between the look direction and the middle of the
     * target. Returns 1.0 if the eye is at that point, to avoid a division
     * by zero.
     */
    public double lookCosine()
    {
        double dx = targetX - eyeX;
        // Aims at the vertical middle of the box. A target 1.8 high is aimed at 0.9 above its
        // feet. The width is not used, so horizontally it aims at the feet position.
        double dy = (targetY + targetHeight / 2.0) - eyeY;
        double dz = targetZ - eyeZ;
        double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (length < 1.0e-6)
        {
            return 1.0;
        }
        // Only the target vector is divided by its length. The look vector must already be
        // normalised, or the result is not a cosine.
        double dot = (dx * lookX + dy * lookY + dz * lookZ) / length;
        // Rounding can push the value slightly past ±1, and Math.acos would then return NaN. The
        // clamp prevents that.
        return Math.max(-1.0, Math.min(1.0, dot));
    }

    public double lookAngleDegrees()
    {
        return Math.toDegrees(Math.acos(lookCosine()));
    }
}
