/*
 * Carries the four strings reported with a completed NPT event, together with its
 * kotlinx.serialization serializer. Serializer.descriptor lists four required string elements by
 * index. serialize() writes them in that order, and deserialize() reads them either sequentially
 * or by index while recording each index as a bit in seenField. The constructor then rejects any
 * mask that lacks a field, so decoding never yields a partly filled instance. equals, hashCode and
 * toString cover all four fields.
 */
package goblin.net;

import java.util.Objects;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.Serializable;
import kotlinx.serialization.UnknownFieldException;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.CompositeDecoder;
import kotlinx.serialization.encoding.CompositeEncoder;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;
import kotlinx.serialization.internal.GeneratedSerializer;
import kotlinx.serialization.internal.PluginExceptionsKt;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;
import kotlinx.serialization.internal.PluginHelperInterfacesKt;
import kotlinx.serialization.internal.StringSerializer;

@Serializable
public final class NptSucceededEventData {
	public static final Companion Companion = new Companion();

	public final String localPeerId;
  public final String localAddress;

  	public final String remotePeerId;
    public final String remoteAddress;

      // seenField holds one bit per deserialized field; all four are required
      public NptSucceededEventData(int seenField, String localPeerId , String localAddress , String remotePeerId , String remoteAddress ){
        // 15 is bits 0 to 3, one per field; for example 7 means remoteAddress was never seen, and
        // throwMissingFieldException is expected to throw before the null throw.
        if (15 != (seenField & 15)) {
            PluginExceptionsKt.throwMissingFieldException(seenField, 15, Serializer.descriptor);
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
		// Combines the field hashes as ((a*31+b)*31+c)*31+d. Each field is dereferenced, so a null
		// field throws NullPointerException here, although equals accepts nulls.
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
	 * Field indexes 0 to 3 here must match the seenField bits 1, 2, 4 and 8 in deserialize().
	 */
	public static final class Serializer implements GeneratedSerializer<NptSucceededEventData> {
		public static final Serializer INSTANCE = new Serializer();
		public static final SerialDescriptor descriptor;

		static {
			// The count 4 must equal the number of addElement() calls below.
			var serialDescriptor = new PluginGeneratedSerialDescriptor("com.synedor.goblin.NptSucceededEventData", INSTANCE, 4);
			serialDescriptor.addElement("localPeerId", false);
			serialDescriptor.addElement("localAddress", false);

			serialDescriptor.addElement("remotePeerId", false);
			serialDescriptor.addElement("remoteAddress", false);
			descriptor = serialDescriptor;
		}

		@Override public SerialDescriptor getDescriptor () {
            return descriptor;
        }
		@Override public KSerializer<?>[] childSerializers () {
			// One StringSerializer per element, in descriptor index order 0 to 3.
			KSerializer<?> stringSerializer = StringSerializer.INSTANCE;
			return new KSerializer<?>[] { stringSerializer, stringSerializer, stringSerializer, stringSerializer };
		}
		@Override public KSerializer<?>[] typeParametersSerializers () {
			// This is empty because the class has no type parameters.
			return PluginHelperInterfacesKt.EMPTY_SERIALIZER_ARRAY;
		}
		@Override public void serialize (Encoder encoder, NptSucceededEventData value) {
			// Elements are written in index order 0 to 3, each under the descriptor's name for
			// that index.
			CompositeEncoder output = encoder.beginStructure(descriptor);
			output.encodeStringElement(descriptor, 0, value.localPeerId);
			output.encodeStringElement(descriptor, 1, value.localAddress);
			output.encodeStringElement(descriptor, 2, value.remotePeerId);
			output.encodeStringElement(descriptor, 3, value.remoteAddress);
			output.endStructure(descriptor);
		}
		@Override public NptSucceededEventData deserialize (Decoder decoder) {
			int index;
			String localPeerId;
            String localAddress;

			String remotePeerId;
            String remoteAddress;

			int seenField;
			CompositeDecoder input = decoder.beginStructure(descriptor);
			// In sequential mode the format delivers every element in descriptor order, so all
			// four are read directly and the mask is set to 15 without per-field tracking.
			if (input.decodeSequentially()) {
				localPeerId = input.decodeStringElement( descriptor, 0);
                localAddress = input.decodeStringElement( descriptor, 1);

				remotePeerId = input.decodeStringElement( descriptor, 2);
                remoteAddress = input.decodeStringElement( descriptor, 3);
				seenField = 15;
			}
			else {
				localPeerId = null;
                localAddress = null;

				remotePeerId = null;
                remoteAddress = null;
				seenField = 0;
				var reading = true;
				// Otherwise indexes arrive in any order and each read ORs its bit into seenField.
				// Input with only localPeerId and remotePeerId ends at 1|4 = 5, which the
				// constructor rejects because 5 & 15 is not 15.
				while (reading) {
					index = input.decodeElementIndex( descriptor);
					switch (index) {
					case 0: {
						// A repeated key is read again and overwrites the earlier value. Its bit
						// is already set, so duplicates go unnoticed.
						localPeerId = input.decodeStringElement( descriptor, 0);
						seenField |= 1;
						break;
					}
                    case 1: {
						localAddress = input.decodeStringElement( descriptor, 1);
						seenField |= 2;
						break;
					}
					case 2: {
						remotePeerId = input.decodeStringElement( descriptor, 2);
						seenField |= 4;
						break;
					}
                    case 3: {
						remoteAddress = input.decodeStringElement( descriptor, 3);
						seenField |= 8;
						break;
					}
					// -1 is the decoder's end-of-structure signal, CompositeDecoder.DECODE_DONE.
					case -1: {
						reading = false;
						break;
					}
					default: {
						// Any other index means the format reported an element this descriptor
						// does not define.
						throw new UnknownFieldException(index);
					}
					}
				}
			}
			// endStructure runs before construction, so a missing-field failure is raised only
			// after the whole structure has been consumed.
			input.endStructure( descriptor);
			return new NptSucceededEventData(seenField, localPeerId, localAddress, remotePeerId, remoteAddress );
		}
	}

	/**
	 * Each call to serializer() returns the one shared Serializer.INSTANCE, so no serializer is
	 * built per call.
	 */
	public static final class Companion {
		public Companion () {
		}
		public KSerializer<NptSucceededEventData> serializer () {
			return Serializer.INSTANCE;
		}
	}
}
