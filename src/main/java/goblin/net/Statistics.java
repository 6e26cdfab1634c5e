/*
 * Mutable holder for one long and six double transfer figures. The no-argument constructor zeros
 * every field. equals, hashCode and toString each cover all seven fields in declaration order.
 */
package goblin.net;

import java.util.Objects;

public final class Statistics {
  public Statistics(long bps,
                    double avgBps,
                    double loss,
                    double totalLoss,
                    double drop,
                    double totalDrop,
                    double bandwidthMbps) {
    this.bps = bps;
    this.avgBps = avgBps;
    this.loss = loss;
    this.totalLoss = totalLoss;
    this.drop = drop;
    this.totalDrop = totalDrop;
    this.bandwidthMbps = bandwidthMbps;
  }

  public Statistics() {
    // Delegating here starts every field at 0: bps as a long and the rest as 0.0.
    this(0, 0, 0, 0, 0, 0, 0);
  }

  /**
   * The fields are public and non-final, so callers may update them in place; hashCode then
   * changes with them.
   */
  public long bps;
  public double avgBps;

  public double loss;
  public double totalLoss;

  public double drop;
  public double totalDrop;

  public double bandwidthMbps;

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    if (!(o instanceof Statistics)) {
      return false;
    }

    Statistics other = (Statistics) o;

    if (bps!=other.bps) {
      return false;
    }

    // Objects.equals boxes each double and compares with Double.equals, which compares bit
    // patterns. NaN therefore equals NaN, while 0.0 and -0.0 differ, matching the doubleToLongBits
    // hashing below.
    if (!Objects.equals(avgBps, other.avgBps)) {
      return false;
    }

    if (!Objects.equals(loss, other.loss)) {
      return false;
    }

    if (!Objects.equals(totalLoss, other.totalLoss)) {
      return false;
    }

    if (!Objects.equals(drop, other.drop)) {
      return false;
    }

    if (!Objects.equals(totalDrop, other.totalDrop)) {
      return false;
    }

    if (!Objects.equals(bandwidthMbps, other.bandwidthMbps)) {
      return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    // Overflow is ok.
    var result = (int) (bps ^ (bps >>> 32));
    // Doubles go through doubleToLongBits first, so values that are equal under equals above
    // always hash alike.
    result = 31 * result + (int) (Double.doubleToLongBits(avgBps) ^ (Double.doubleToLongBits(avgBps) >>> 32));
    result = 31 * result + (int) (Double.doubleToLongBits(loss) ^ (Double.doubleToLongBits(loss) >>> 32));
    result = 31 * result + (int) (Double.doubleToLongBits(totalLoss) ^ (Double.doubleToLongBits(totalLoss) >>> 32));
    result = 31 * result + (int) (Double.doubleToLongBits(drop) ^ (Double.doubleToLongBits(drop) >>> 32));
    result = 31 * result + (int) (Double.doubleToLongBits(totalDrop) ^ (Double.doubleToLongBits(totalDrop) >>> 32));
    result = 31 * result + (int) (Double.doubleToLongBits(bandwidthMbps) ^ (Double.doubleToLongBits(bandwidthMbps) >>> 32));
    return result;
  }

  @Override
  public String toString() {
    StringBuilder result = new StringBuilder()
      .append("Statistics(")
      .append("bps").append('=').append(bps).append(", ")
      .append("avgBps").append('=').append(avgBps).append(", ")
      .append("loss").append('=').append(loss).append(", ")
      .append("totalLoss").append('=').append(totalLoss).append(", ")
      .append("drop").append('=').append(drop).append(", ")
      .append("totalDrop").append('=').append(totalDrop).append(", ")
      .append("bandwidthMbps").append('=').append(bandwidthMbps)
      .append(')');
    return result.toString();
  }
}
