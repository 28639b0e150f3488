/*
 * Maps a binary section to ParsedEntries. create checks the table-id byte and hands the buffer's
 * backing array to a BitReader. parseTable then skips fixed-width header fields and walks each
 * entry's descriptor loop. A prefix string comes from descriptor tag 2 with protocol 3 and a
 * suffix from tag 21; their concatenation is paired with the entry's 8-bit id. Every loop and
 * descriptor is bounded by its own length field, and the reader jumps to each end, so unknown or
 * partly read descriptors are skipped whole.
 */
package app.parse;

import app.bits.BitReader;
import mapper.BufferMapperBase;
import mapper.CursorBuffer;
import app.media.ParsedEntries;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public final class TableParser extends BufferMapperBase {
   // Reads the section's entries; an entry is kept only when both parts of its location were found.
   private static ParsedEntries parseTable(BitReader reader) {
      reader.skipBits(12);
      // The section end excludes the last 4 bytes; a length of 100 read with the reader at byte 3
      // gives an end of 99.
      int sectionLength = reader.readBits(12);
      int sectionEnd = reader.getBytePosition() + sectionLength - 4;
      reader.skipBits(44);
      // Skips a variable-length block whose 12-bit byte count is read first.
      reader.skipBytes(reader.readBits(12));
      reader.skipBits(16);
      ArrayList entries = new ArrayList();

      while(reader.getBytePosition() < sectionEnd) {
         String prefix = null;
         reader.skipBits(48);
         int entryId = reader.readBits(8);
         reader.skipBits(4);
         int loopLength = reader.readBits(12);
         int loopEnd = reader.getBytePosition() + loopLength;
         String suffix = null;

         while(reader.getBytePosition() < loopEnd) {
            int descriptorTag = reader.readBits(8);
            int descriptorLength = reader.readBits(8);
            int descriptorEnd = reader.getBytePosition() + descriptorLength;
            if(descriptorTag == 2) {
               int protocol = reader.readBits(16);
               reader.skipBits(8);
               if(protocol == 3) {
                  // A protocol-3 body may hold several prefix records. Each overwrites prefix, so
                  // the last one wins, and each record's extensions are skipped using their length
                  // bytes.
                  while(reader.getBytePosition() < descriptorEnd) {
                     prefix = reader.readString(reader.readBits(8), StandardCharsets.US_ASCII);
                     int extensionCount = reader.readBits(8);

                     for(int i = 0; i < extensionCount; ++i) {
                        reader.skipBytes(reader.readBits(8));
                     }
                  }
               }
            } else if(descriptorTag == 21) {
               suffix = reader.readString(descriptorLength, StandardCharsets.US_ASCII);
            }

            // Positions are in bits, so the byte end is multiplied by 8.
            reader.setPosition(descriptorEnd * 8);
         }

         reader.setPosition(loopEnd * 8);
         if(prefix != null && suffix != null) {
            entries.add(new TableEntry(entryId, prefix + suffix));
         }
      }

      // Returns null, not an empty result, when no entry had both parts.
      return entries.isEmpty()?null:new ParsedEntries(entries);
   }

   // Only sections whose table id is 116 are parsed.
   @Override
   protected ParsedEntries create(CursorBuffer buffer, ByteBuffer data) {
      return data.get() == 116?parseTable(new BitReader(data.array(), data.limit())):null;
   }
}
