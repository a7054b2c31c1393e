import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
   private static byte[] lineOffsets;
   private static byte[] byteTable;
   private static final int[][] gridTable;
   private static int firstValue;
   private static int secondValue;
   private static final String[] stringTable;
   private static short[] shortTable;
   public static final int[] charCodes;
   private static MIDlet midlet;
   public static Graphics graphics;
   public static byte[] dataBlock;
   public static int[] intTable;
   private static byte flagBits;
   private static int countA;
   private static int countB;
   private static int countC;
   private static int countD;
   public static int cursorMode;
   public static String[] texts;
   public static Engine engine;
   private static int chosenIndex;
   private static int cardCount;
   private static int codeBits;
   private static int extraBits;
   private static int[] cardStats;
   private static int recordCount;
   private static int groupSize;
   private static short[] cardValues;
   private static byte[] cardOrder;
   private static byte flagBits2;
   private static int literalBits;
   private static byte[] edgeDeltas;
   private static int[] angleTable;
   private static boolean extendedMode;
   private static boolean hasCustom;
   private static int[] cellEntries;
   public static String statusText;
   private static long seed;
   public static short keyInput;
   private static String[] entryNames;
   public static int currentTeam;
   private static int baseIndex;
   public static int otherSlot;
   public static int[][] slotData;
   public static Command[] players;

   private static final void readCodes(int first, int second, int[] result) {
      int firstStats = cardStats[first * 3 + 2];
      int secondStats = cardStats[second * 3 + 2];
      // Starting at 5 keeps a side whose ratings are all zero in the draw.
      int firstWeight = 5;
      int secondWeight = 5;

      // sum the five 4-bit ratings packed into each entry
      for (int shift = 0; shift < 5; shift++) {
         firstWeight += firstStats >> (shift << 2) & 15;
         secondWeight += secondStats >> (shift << 2) & 15;
      }

      int bonus = 0;
      if (BitReader.nextInt(6) == 5) {
         bonus = BitReader.nextInt(3);
      }

      int roll;
      int secondScore;
      int firstScore;
      // The roll covers a range half again as large as both weights together. Values below
      // firstWeight make the first side win, the next secondWeight values make the second side
      // win, and the top third is a draw. Example: weights 20 and 30 give 75 values, split 0-19,
      // 20-49 and 50-74.
      if ((roll = BitReader.nextInt(firstWeight + secondWeight + (firstWeight + secondWeight >> 1))) < firstWeight) {
         secondScore = BitReader.nextInt(2);
         // secondScore is 0 or 1, so the winner always scores more and the bound never drops below
         // 2.
         firstScore = 1 + secondScore + BitReader.nextInt(3 - secondScore + bonus);
      } else if (roll < firstWeight + secondWeight) {
         firstScore = BitReader.nextInt(2);
         secondScore = 1 + firstScore + BitReader.nextInt(3 - firstScore + bonus);
      } else {
         firstScore = secondScore = BitReader.nextInt(2);
      }

      result[0] = firstScore;
      result[1] = secondScore;
      if (firstScore != 0) {
         // Each goal goes to one of three counters, 4-6 for the first side and 7-9 for the second.
         // They are incremented, not set, so result must arrive cleared and hold at least ten
         // slots.
         for (int left = firstScore; left-- > 0; result[4 + BitReader.nextInt(3)]++) {
         }
      }

      if (secondScore != 0) {
         for (int left = secondScore; left-- > 0; result[7 + BitReader.nextInt(3)]++) {
         }
      }
   }

   private static final void clearSaves(boolean all) {
      // Each store maps to one flag bit: "cup" clears value 2, "lg" value 1, "sc" value 4 and
      // "uefa" value 8.
      if (keyInput == 512 || all) {
         flagBits &= -3;
         countA = 0;
         String storeName = "cup";

         try {
            // Deleting a missing store throws. Ignoring the error lets the remaining stores still
            // be deleted.
            RecordStore.deleteRecordStore(storeName);
         } catch (Throwable ignored) {
         }
      }

      if (keyInput == 256 || all) {
         flagBits &= -2;
         countB = 0;
         String storeName = "lg";

         try {
            RecordStore.deleteRecordStore(storeName);
         } catch (Throwable ignored) {
         }
      }

      if (keyInput == 1024 || all) {
         flagBits &= -5;
         countC = 0;
         String storeName = "sc";

         try {
            RecordStore.deleteRecordStore(storeName);
         } catch (Throwable ignored) {
         }
      }

      if (keyInput == 2048 || all) {
         flagBits &= -9;
         countD = 0;
         String storeName = "uefa";

         try {
            RecordStore.deleteRecordStore(storeName);
         } catch (Throwable ignored) {
         }
      }

      // Settings are saved even when keyInput matched no store.
      saveSettings();
   }

   private static final String buildLabel(int fraction, int limit, String suffix) {
      if ((flagBits2 & 1) != 0 && cardCount < limit) {
         return texts[79] + " - " + suffix;
      } else if (fraction == 1) {
         return texts[74];
      } else {
         String label = "1/" + String.valueOf(fraction) + ' ' + texts[74];
         if ((flagBits2 & 4) != 0) {
            if ((flagBits2 & 8) != 0) {
               return label + " - " + texts[78];
            } else {
               return label + " - " + texts[77];
            }
         } else {
            return label;
         }
      }
   }

   private static final void loadLevel2() {
      byte[] record;
      if (keyInput == 512) {
         record = loadRecord("cup");
      } else if (keyInput == 256) {
         record = loadRecord("lg");
      } else if (keyInput == 1024) {
         record = loadRecord("sc");
      } else {
         record = loadRecord("uefa");
      }

      // Fields are read strictly in order, so this layout must match whatever writes the record.
      // Byte 0 packs cursorMode in the high nibble and charCodes[2] in the low nibble.
      int pos = 0;
      cursorMode = (record[pos] & 240) >> 4;
      charCodes[2] = record[pos++] & 15;
      cardCount = record[pos++] & 255;
      initDecoder(flagBits2 = record[pos++]);
      chosenIndex = record[pos++] & 255;
      openResource("/o");
      // The data block must be loaded before the offsets below index into it, and it is released
      // only after all names are read.
      loadBlock(0, 23292);
      closeStream();
      entryNames = new String[groupSize];

      for (int entry = 0; groupSize != entry; entry++) {
         int offset = (record[pos++] & 255) << 8 | record[pos++] & 255;
         cardStats[entry * 3] = offset;
         cardStats[entry * 3 + 1] = dataBlock[offset] & 255;
         // Each entry gets three ints: the offset, the byte at it, and a 24-bit big-endian value
         // 113 bytes further on, which readCodes reads as five 4-bit ratings.
         cardStats[entry * 3 + 2] = (dataBlock[offset + 113] & 255) << 16 | (dataBlock[offset + 113 + 1] & 255) << 8 | dataBlock[offset + 113 + 2] & 255;
         entryNames[entry] = readPooledString(offset);
      }

      releaseBuffers();
      // 2560 covers 2048 and 512, the "uefa" and "cup" stores.
      if ((keyInput & 2560) != 0) {
         if ((flagBits2 & 1) != 0) {
            if ((flagBits2 & 2) != 0) {
               for (int k = 0; k < edgeDeltas.length; k++) {
                  edgeDeltas[k] = record[pos++];
               }
            }

            pos = readStats(record, pos);
         } else {
            if ((flagBits2 & 32) != 0) {
               for (int k = 0; k < cardOrder.length; k++) {
                  cardOrder[k] = record[pos++];
               }
            }

            for (int entry = 0; groupSize != entry; entry++) {
               cardValues[entry * 3] = (short)(record[pos++] & 255);
               cardValues[entry * 3 + 1] = (short)(record[pos++] & 255);
               cardValues[entry * 3 + 2] = (short)(record[pos++] & 255);
            }
         }
      } else {
         if (keyInput != 256) {
            for (int k = 0; recordCount != k; k++) {
               angleTable[k] = (record[pos++] & 255) << 8 | record[pos++] & 255;
            }

            if (record[pos++] == 15) {
               extendedMode = true;
            }
         }

         pos = readStats(record, pos);
      }

      int linkCount;
      // A count of zero leaves cellEntries as it was.
      if ((linkCount = record[pos++] & 255) != 0) {
         cellEntries = new int[linkCount];

         for (int k = 0; linkCount != k; k++) {
            cellEntries[k] = (record[pos++] & 255) << 24 | (record[pos++] & 255) << 16 | (record[pos++] & 255) << 8 | record[pos++] & 255;
         }
      }

      if ((flagBits2 & 1) != 0) {
         // With bit 1 set, entries are ranked in separate groups of four, so recordCount 16 gives
         // four groups. Any entries past the last multiple of four are not ranked.
         int groups = recordCount >> 2;

         for (int group = 0; groups != group; group++) {
            int start = group << 2;
            pickOrder(start, start + 4);
         }
      } else if ((keyInput & 1280) != 0) {
         pickOrder(0, recordCount);
         if (keyInput == 1024 && cardCount == codeBits) {
            boolean chosenAhead = false;
            if (!extendedMode && (cardOrder[0] == chosenIndex || cardOrder[1] == chosenIndex)
               || extendedMode && (cardOrder[15] == chosenIndex || cardOrder[14] == chosenIndex)) {
               chosenAhead = true;
            }

            if (chosenAhead) {
               hasCustom = true;
            }
         }
      }
   }

   private static final void drawPanel(int x, int y, int anchor) {
      // The anchor bits follow Graphics: 8 RIGHT, 1 HCENTER, 32 BOTTOM and 2 VCENTER. The panel is
      // 220 by 108.
      if ((anchor & 8) != 0) {
         x -= 220;
      } else if ((anchor & 1) != 0) {
         x -= 110;
      }

      if ((anchor & 32) != 0) {
         y -= 108;
      } else if ((anchor & 2) != 0) {
         y -= 54;
      }

      graphics.setColor(3359829);
      graphics.fillRect(x, y, 220, 108);
      graphics.setColor(4478327);

      // Draws a lighter line on every second row over the dark base. The borders are drawn last,
      // over the first and last two rows.
      for (int line = 0; line < 106; line += 2) {
         graphics.fillRect(x, y + line, 220, 1);
      }

      graphics.setColor(14535884);
      graphics.fillRect(x, y, 220, 2);
      graphics.fillRect(x, y + 108 - 2, 220, 2);
   }

   private static final void advanceRound(boolean reshuffle) {
      // Reads bit 8 before it is toggled at the end of this method.
      if ((flagBits2 & 4) == 0 || (flagBits2 & 8) != 0) {
         cardCount++;
      }

      // When cardCount reaches codeBits - 1, every flag except 32 is cleared.
      if (cardCount == codeBits - 1) {
         flagBits2 &= 32;
         charCodes[12] = 1;
      }

      // Relies on exactly half of the entries matching. The draw below treats all half slots of
      // remaining as candidates and skips only those marked -1.
      if (reshuffle && (flagBits2 & 24) == 24) {
         int half;
         int[] remaining = new int[half = recordCount >> 1];
         int found = 0;

         for (int k = 0; k < recordCount; k++) {
            byte card = cardOrder[k];
            if (cardValues[card * 3] == cardCount - extraBits) {
               remaining[found++] = card;
            }
         }

         cardOrder = new byte[half];

         // draw the remaining entries in random order, marking taken ones with -1
         for (int k = 0; k < half; k++) {
            int pick;
            int card;
            do {
               pick = BitReader.nextInt(half);
            } while ((card = remaining[pick]) == -1);

            remaining[pick] = -1;
            cardOrder[k] = (byte)card;
         }

         recordCount = half;
      }

      if ((flagBits2 & 16) != 0 && cardCount == codeBits - 2) {
         flagBits2 &= -17;
      }

      if ((flagBits2 & 4) != 0) {
         // With bit 4 set, bit 8 toggles on every call. Together with the test at the top, the
         // count then advances only on every second call.
         flagBits2 = (byte)(flagBits2 & -9 | flagBits2 & 8 ^ 8);
      } else {
         flagBits2 &= -9;
      }
   }

   private static final int pickColor(int index) {
      return index == chosenIndex ? 10083822 : 15658734;
   }

   private static final void drawBits(int x, int y, int step, int slot, int depth, boolean mirrored) {
      int card = slot;
      if ((flagBits2 & 32) != 0) {
         card = cardOrder[slot];
      }

      int steps;
      if ((steps = cardValues[card * 3] - (codeBits - extraBits - (literalBits + 1))) > 0) {
         graphics.setColor(16711680);

         for (int level = 0; level < steps; level++) {
            // Past depth, the path runs straight for 29 pixels.
            if (level >= depth) {
               if (!mirrored) {
                  graphics.fillRect(x, y, 29, 1);
               } else {
                  graphics.fillRect(x - 29, y, 29, 1);
               }
            } else {
               if (mirrored) {
                  x -= 7;
               }

               graphics.fillRect(x, y, 7, 1);
               if (!mirrored) {
                  x += 7;
               }

               // Bit level of slot decides up or down, and the step doubles each level to reach
               // the next branch.
               if ((slot & 1 << level) != 0) {
                  graphics.drawLine(x, y, x, y - step);
                  y -= step;
               } else {
                  graphics.drawLine(x, y, x, y + step);
                  y += step;
               }

               step <<= 1;
            }
         }
      }
   }

   private static final void drawTree(int x, int y, int index, int level, int depth, boolean mirrored) {
      // Branch height halves per level: 56 at level 0 puts the children 28 above and below, and 28
      // at level 1 puts them 14 away.
      int span = 56 >> level;
      int top = y - (span >> 1);
      int bottom = y + (span >> 1);
      graphics.setColor(6710886);
      graphics.drawLine(x, top, x, bottom);
      if (!mirrored) {
         x -= 7;
      }

      graphics.fillRect(x, top, 7, 1);
      graphics.fillRect(x, bottom, 7, 1);
      if (mirrored) {
         x += 7;
      }

      int child = index << 1;
      if (++level < depth) {
         drawTree(x, top, child, level, depth, mirrored);
         drawTree(x, bottom, child + 1, level, depth, mirrored);
      } else {
         if (mirrored) {
            // The mirrored half uses slots from 1 << depth upward, so depth 3 gives 0-7 on the
            // left and 8-15 on the right.
            child += 1 << depth;
         }

         int upper = child++;
         drawBits(x, top, span >> 1, upper, depth, mirrored);
         drawBits(x, bottom, span >> 1, child, depth, mirrored);
         if (!mirrored) {
            x -= 19;
         }

         int upperY = top - 6;
         int lowerY = bottom - 6;
         if ((flagBits2 & 32) != 0) {
            upper = cardOrder[upper];
            child = cardOrder[child];
         }

         graphics.setColor(pickColor(upper));
         graphics.drawRect(x, upperY, 18, 12);
         drawSlotFrame(x + 1, upperY + 1, cardStats[upper * 3 + 1], 0);
         graphics.setColor(pickColor(child));
         graphics.drawRect(x, lowerY, 18, 12);
         drawSlotFrame(x + 1, lowerY + 1, cardStats[child * 3 + 1], 0);
      }
   }

   /**
    * Per pair, byte 0 moves by 3 toward whichever side scored more, byte 1 sums the score
    * difference and byte 2 sums the second argument's score, all signed from the lower index's
    * side.
    */
   private static final void addWeight(int first, int second, short firstScore, short secondScore) {
      short lowScore;
      int lowIndex;
      int delta;
      int index;
      // order the pair so that lowIndex/lowScore belong to the smaller index
      if (first < second) {
         lowScore = firstScore;
         lowIndex = first;
         firstScore = secondScore;
         first = second;
         delta = -secondScore;
      } else {
         lowScore = secondScore;
         lowIndex = second;
         delta = secondScore;
      }

      // Each group of four entries owns 18 bytes, three for each of its six pairs. lineOffsets
      // picks where the lower index's pairs start, and the gap to the higher index picks the pair,
      // so both indices must lie in the same group of four.
      index = (index = lowIndex >> 2) * 18 + lineOffsets[lowIndex - (index << 2)] + (first - lowIndex - 1) * 3;
      if (lowScore > firstScore) {
         edgeDeltas[index] += 3;
      } else if (lowScore < firstScore) {
         edgeDeltas[index] -= 3;
      }

      edgeDeltas[index + 1] += (byte)(lowScore - firstScore);
      edgeDeltas[index + 2] += delta;
   }

   public static final boolean isComplete() {
      return (flagBits2 & 14) == 14;
   }

   /**
    * first and second are already base offsets. Returns 0 or 1 for the side ahead on slots 1 and 2
    * summed, then 32 or 33 on slot 2 alone, and -1 when both tie.
    */
   public static final int compareTeams(int first, int second, int[] extra) {
      int extraFirst = 0;
      int extraSecond = 0;
      if (extra != null) {
         extraFirst = extra[0];
         extraSecond = extra[1];
      }

      int diff;
      if ((diff = cardValues[first + 1] + cardValues[first + 2] + extraFirst - (cardValues[second + 1] + cardValues[second + 2] + extraSecond)) > 0) {
         return 0;
      } else if (diff < 0) {
         return 1;
      } else if ((diff = cardValues[first + 2] - (cardValues[second + 2] + extraSecond)) > 0) {
         return 32;
      } else {
         return diff < 0 ? 33 : -1;
      }
   }

   private static final void pickOrder(int start, int end) {
      int used = 0;

      for (int slot = start; end != slot; slot++) {
         short bestPoints = -1;
         short bestDiff = -128;
         short bestFor = -1;
         int best = -1;

         for (int candidate = start; end != candidate; candidate++) {
            // The used mask is an int, so indices must stay below 32.
            if ((used & 1 << candidate) == 0) {
               int base = candidate * 7;
               short points = cardValues[base];
               short diff = cardValues[base + 6];
               short goalsFor = cardValues[base + 4];
               if (points > bestPoints) {
                  bestPoints = points;
                  bestDiff = diff;
                  bestFor = goalsFor;
                  best = candidate;
               } else if (points == bestPoints) {
                  bestPoints = points;
                  int later = candidate;
                  int earlier = best;
                  boolean headToHead = false;
                  if ((flagBits2 & 2) != 0 && cardCount == extraBits - 1) {
                     int row;
                     // Same pair layout as addWeight. Candidates are scanned upward, so earlier is
                     // always the lower index, and a negative byte means the higher index came out
                     // ahead.
                     int pair = (row = earlier >> 2) * 18 + lineOffsets[earlier - (row << 2)] + (later - earlier - 1) * 3;
                     headToHead = edgeDeltas[pair] < 0 || edgeDeltas[pair + 1] < 0 || edgeDeltas[pair + 2] < 0;
                  }

                  if (headToHead || diff > bestDiff) {
                     bestDiff = diff;
                     bestFor = goalsFor;
                     best = candidate;
                  } else if (diff == bestDiff) {
                     bestDiff = diff;
                     if (goalsFor > bestFor) {
                        bestFor = goalsFor;
                        bestPoints = points;
                        best = candidate;
                     }
                  }
               }
            }
         }

         cardOrder[slot] = (byte)best;
         used |= 1 << best;
      }
   }

   /**
    * first and second are base offsets into seven-value rows: 0 points, 1 won, 2 drawn, 3 lost, 4
    * scored, 5 conceded, 6 difference. A win is worth 3 points and a draw 1.
    */
   private static final void updateStats(int first, int second, short firstGoals, short secondGoals) {
      cardValues[first + 4] += firstGoals;
      cardValues[first + 5] += secondGoals;
      cardValues[first + 6] += firstGoals;
      cardValues[first + 6] -= secondGoals;
      cardValues[second + 4] += secondGoals;
      cardValues[second + 5] += firstGoals;
      cardValues[second + 6] += secondGoals;
      cardValues[second + 6] -= firstGoals;
      if (firstGoals > secondGoals) {
         cardValues[first + 1]++;
         cardValues[first] += 3;
         cardValues[second + 3]++;
      } else if (secondGoals > firstGoals) {
         cardValues[second + 1]++;
         cardValues[second] += 3;
         cardValues[first + 3]++;
      } else {
         cardValues[second + 2]++;
         cardValues[second]++;
         cardValues[first + 2]++;
         cardValues[first]++;
      }
   }

   /**
    * Entry 0 stays fixed and the others rotate one place per round. Example: count 2 and cardCount
    * 1 give next 3, homeOrder {0,3}, awayOrder {2,1} and schedule {0,2,3,1}; bit 8 swaps each
    * pair.
    */
   private static final byte[] buildSchedule(int count) {
      int size = count << 1;
      byte[] homeOrder = new byte[count];
      byte[] awayOrder = new byte[count];
      byte[] schedule = new byte[size];
      // When cardCount is a multiple of size, next starts at size, which the loop wraps to 1.
      byte next = (byte)(size - cardCount % size);
      homeOrder[0] = 0;

      for (int k = 1; k < count; k++) {
         if (next == size) {
            next = 1;
         }

         homeOrder[k] = next++;
      }

      for (int k = count; k-- > 0; awayOrder[k] = next++) {
         if (next == size) {
            next = 1;
         }
      }

      for (int k = 0; k < count; k++) {
         int pos;
         if ((flagBits2 & 8) != 0) {
            pos = k << 1;
            schedule[pos] = awayOrder[k];
            schedule[pos + 1] = homeOrder[k];
         } else {
            schedule[pos = k << 1] = homeOrder[k];
            schedule[pos + 1] = awayOrder[k];
         }
      }

      return schedule;
   }

   /**
    * Each entry takes six bytes: won, drawn, then scored and conceded as 16-bit big-endian values.
    */
   private static final int readStats(byte[] data, int pos) {
      for (int entry = 0; recordCount != entry; entry++) {
         short won = (short)(data[pos++] & 255);
         short drawn = (short)(data[pos++] & 255);
         short scored = (short)((data[pos++] & 255) << 8 | data[pos++] & 255);
         short conceded = (short)((data[pos++] & 255) << 8 | data[pos++] & 255);
         int base = entry * 7;
         cardValues[base + 1] = won;
         cardValues[base + 2] = drawn;
         cardValues[base + 4] = scored;
         cardValues[base + 5] = conceded;
         // Lost, points and difference are derived rather than stored, and losses assume cardCount
         // games played. Example: cardCount 5, won 3 and drawn 1 give lost 1 and 10 points.
         cardValues[base + 3] = (short)(cardCount - won - drawn);
         cardValues[base] = (short)(won * 3 + drawn);
         cardValues[base + 6] = (short)(scored - conceded);
      }

      return pos;
   }

   /**
    * Must write fields in the order readStats reads them. Won and drawn keep only their low byte.
    */
   private static final int writeStats(byte[] data, int pos) {
      for (int entry = 0; recordCount != entry; entry++) {
         int base = entry * 7;
         data[pos++] = (byte)cardValues[base + 1];
         data[pos++] = (byte)cardValues[base + 2];
         short scored;
         data[pos++] = (byte)((scored = cardValues[base + 4]) >> 8);
         data[pos++] = (byte)scored;
         short conceded;
         data[pos++] = (byte)((conceded = cardValues[base + 5]) >> 8);
         data[pos++] = (byte)conceded;
      }

      return pos;
   }

   private static final void compactLinks(boolean clearPending) {
      if (cellEntries == null) {
         return;
      }

      int length = cellEntries.length;
      int kept = 0;

      for (int k = 0; k < length; k++) {
         int entry = cellEntries[k];
         if (clearPending) {
            byte state;
            // Bits 20-22 hold the state. Unless it has bit 4 set or both low bits set, the state
            // is cleared here.
            if (((state = (byte)((entry & 7340032) >> 20)) & 4) != 4 && (state & 3) != 3) {
               entry &= -7340033;
            }
         }

         // keep only entries that still carry bits above the 20-bit key
         if ((entry & -1048576) != 0) {
            cellEntries[kept++] = entry;
         }
      }

      // Always allocates, so when no entry survives the result is an empty array rather than null.
      int[] compacted = new int[kept];
      System.arraycopy(cellEntries, 0, compacted, 0, kept);
      cellEntries = compacted;
   }

   private static final void rebuildLinks() {
      int currentBase = slotData[currentTeam][0];
      int otherBase = slotData[otherSlot][0];
      int extra = GameState.teamPlayers[0] != null ? GameState.counts[0] + GameState.counts[1] : 0;

      for (int k = 0; extra + 16 != k; k++) {
         int key;
         int bits;
         if (k < 16) {
            int flags;
            if ((flags = players[baseIndex + k].flags) == 0) {
               continue;
            }

            // The key is base times 16 plus slot, so it must fit the 20-bit key field.
            key = (currentBase << 4) + players[baseIndex + k].slot;
            int state;
            if ((flags & 4) != 4 && (flags & 3) != 3) {
               if ((flags & 16) != 0) {
                  state = 4;
               } else {
                  if ((flags & 1) != 0) {
                     flags |= 2;
                  }

                  if ((flags & 8) != 0) {
                     state = flags | 1;
                  } else {
                     state = flags & -2;
                  }
               }
            } else {
               state = 0;
            }

            // Clearing the 8 and 16 bits keeps the shifted state inside bits 20-22.
            bits = (state & -25) << 20;
         } else {
            Command player;
            if ((player = GameState.teamPlayers[k - 16]).team == currentTeam) {
               key = (currentBase << 4) + player.slot;
            } else {
               key = (otherBase << 4) + player.slot;
            }

            // Extra entries add one at bit 23 per hit, so bits 23 and up count them, while roster
            // entries rewrite only bits 20-22.
            bits = 8388608;
         }

         // entries are keyed by their low 20 bits; update a match or append a new one
         if (cellEntries != null) {
            int index = cellEntries.length;

            while (index-- > 0) {
               if ((cellEntries[index] & 1048575) == key) {
                  if (k < 16) {
                     cellEntries[index] &= -7340033;
                     cellEntries[index] |= bits;
                  } else {
                     cellEntries[index] += bits;
                  }
                  break;
               }
            }

            if (index < 0) {
               int[] old = cellEntries;
               // The array grows by one element per new key.
               cellEntries = new int[index = old.length + 1];
               System.arraycopy(old, 0, cellEntries, 0, index - 1);
               cellEntries[index - 1] = bits | key;
            }
         } else {
            cellEntries = new int[1];
            cellEntries[0] = bits | key;
         }
      }
   }
}
