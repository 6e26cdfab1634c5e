package goblin.net;

import java.util.Objects;

import l9.f0_2;
import l9.f1_2;
import l9.g1_2;
import l9.h1_2;
import l9.t1_2;

/**
 * Serializable payload of the success event; all four string fields are required.
 */
@i9.g_2
public final class NptSucceededEventData {
	public static final Companion Companion = new Companion();

	public final String localPeerId;
  public final String localAddress;

  	public final String remotePeerId;
    public final String remoteAddress;

      // seenField holds one bit per deserialized field; all four are required
      public NptSucceededEventData(int seenField, String localPeerId , String localAddress , String remotePeerId , String remoteAddress ){
        // 15 is bits 0 to 3, one per field; for example 7 means remoteAddress was never seen, and
        // f1_2.c is expected to throw before the null throw.
        if (15 != (seenField & 15)) {
            f1_2.c(seenField, 15, Serializer.descriptor);
            throw null;
        }
        this. localPeerId = localPeerId;
        this. localAddress = localAddress;

        this. remotePeerId = remotePeerId;
        this. remoteAddress = remoteAddress;
      }

	@Override public boolean equals (Object o) {
		if (this == o) return true;
		if (!(o instanceof NptSucceededEventData other)) return false;
		if (!Objects.equals(this. localPeerId, other. localPeerId)) return false;
        if (!Objects.equals(this. localAddress, other. localAddress)) return false;

		if (!Objects.equals(this.  remotePeerId, other.  remotePeerId)) return false;
        if (!Objects.equals(this.  remoteAddress, other.  remoteAddress)) return false;

		return true;
	}
	@Override public int hashCode () {
		// hashCode does not guard against null fields, which the required-field check rules out
		// after decoding.
		int result = localPeerId.hashCode();
		result = 31 * result + localAddress.hashCode();
		result = 31 * result + remotePeerId.hashCode();
		result = 31 * result + remoteAddress.hashCode();
		return result;
	}
	@Override public String toString () {
		return "NptSucceededEventData(" + "localPeerId=" + localPeerId + ", " + "localAddress=" + localAddress + ", "
		    +  "remotePeerId=" +  remotePeerId + ", "
            +  "remoteAddress=" +  remoteAddress
            + ")";
    }

	/**
	 * Field indexes 0 to 3 here must match the seenField bits 1, 2, 4 and 8 in c().
	 */
	public static final class Serializer implements f0_2 {
		public static final Serializer INSTANCE = new Serializer();
		public static final j9.e_2 descriptor;

		static {
			// The count 4 must equal the number of m() calls below.
			var pluginField = new g1_2("com.synedor.goblin.NptSucceededEventData", INSTANCE, 4);
			pluginField.m("localPeerId", false);
			pluginField.m("localAddress", false);

			pluginField.m("remotePeerId", false);
			pluginField.m("remoteAddress", false);
			descriptor = pluginField;
		}

		@Override public j9.e_2 a () {
            return descriptor;
        }
		@Override public i9.b_2[] b () {
			i9.b_2 stringSerializer = t1_2.a;
			return new i9.b_2[] { stringSerializer, stringSerializer, stringSerializer, stringSerializer };
		}
		@Override public i9.b_2[] d () {
			return h1_2.a;
		}
		@Override public Object c (k9.c_2 decoder) {
			int index;
			String localPeerId;
            String localAddress;

			String remotePeerId;
            String remoteAddress;

			int seenField;
			k9.b_2 input = decoder.x(descriptor);
			// Sequential decoding reads all fields in order and marks them all seen.
			if (input.l()) {
				localPeerId = input.o( descriptor, 0);
                localAddress = input.o( descriptor, 1);

				remotePeerId = input.o( descriptor, 2);
                remoteAddress = input.o( descriptor, 3);
				seenField = 15;
			}
			else {
				localPeerId = null;
                localAddress = null;

				remotePeerId = null;
                remoteAddress = null;
				seenField = 0;
				var seen = true;
				// Fields may arrive in any order; -1 ends the object and an unknown index throws.
				while (seen) {
					index = input.t( descriptor);
					switch (index) {
					case 0: {
						localPeerId = input.o( descriptor, 0);
						seenField |= 1;
						break;
					}
                    case 1: {
						localAddress = input.o( descriptor, 1);
						seenField |= 2;
						break;
					}
					case 2: {
						remotePeerId = input.o( descriptor, 2);
						seenField |= 4;
						break;
					}
                    case 3: {
						remoteAddress = input.o( descriptor, 3);
						seenField |= 8;
						break;
					}
					case -1: {
						seen = false;
						break;
					}
					default: {
						throw new i9.j_2(index);
					}
					}
				}
			}
			// Ends the structure before construction; construction then rejects any missing field.
			input.c( descriptor);
			return new NptSucceededEventData(seenField, localPeerId, localAddress, remotePeerId, remoteAddress );
		}
	}

	public static final class Companion {
		public Companion () {
		}
		public i9.b_2<NptSucceededEventData> serializer () {
			return Serializer.INSTANCE;
		}
	}
}
