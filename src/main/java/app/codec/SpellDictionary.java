package app.codec;

import java.util.Random;

/**
 * Holds information about a dictionary.
 */
public final class SpellDictionary
   implements DictionaryProvider {
   private BlockSource       source;          // dictionary data source
   private IndexedHeader     header;          // header of dictionary
   private BlockHeader       trees[];         // decoding trees
   private BitReader         entryBits;       // entry bit stream
   private BitReader         wordBits;        // word bit stream of newer formats
   private TextCodec         charMapper;      // character mapping
   private KeyIndex          indexer;         // key index
   private SymbolTable       symbolTable;     // symbol table (SYMB)
   private byte[]            sharedLength;    // length shared with the previous word, plus one
   private byte              byteRow[];       // current entry in bytes
   private char              charRow[];       // current entry in chars
   private byte              savedByteRow[];  // saved current entry in bytes
   private char              savedCharRow[];  // saved current entry in chars
   private byte              outBuffers[][];  // output buffers in bytes
   private char              charBuffers[][]; // output buffers in chars
   private byte              byteBuffers[][]; // buffers of tree indexes
   private int               bufferIndex;     // number of active buffers
   private int               currentIndex;    // current dictionary index
   private int               romanCounter;    // counters for roman,
   private int               decimalCounter;  // decimal and alphabetic
   private int               alphaCounter;    // numbering
   private int               keyB;
   private int               keyA;
   private int               keyC;
   private int               keyState[] = new int[3];
   private SpellDictionary   parent;
   private BlockCoder        strategies[];    // coding|decoding strategies
   private Random            random;          // random number provider
   private int               seed;            // seed for fallback keys
   private final Object      lock;            // synchronization lock
   private boolean           utf8;            // if words are UTF-8 encoded
   private boolean           hasPendingOutput = false; // set after a positioned mode 1 read
   // Loaded for case-sensitive dictionaries only /////////////////////////////
   private IqatLoader        wordTree;
   private BlockHeader       ittrTree;
   private BlockHeader       ishtTree;
   private BitReader         ivalModel;
   private BitReader         ickaModel;
   // format version of the dictionary
   private int               version;
   private IndexLoader       metaIndex;
   // SpellDictionary constructor
   public SpellDictionary() {
      lock = this;  // lock is an object itself
   }

   // Used for the inner dictionary, which shares the lock of the outer one
   private SpellDictionary(Object obj) {
      lock = obj;
   }

   // Opens a dictionary identified by name. If the header holds a magic
   // string, an inner dictionary is opened with it as well
   public final void load(
      String     name,
      String     key,
      BlockCoder strategies[],
      BlockSource blkSource
   ) throws CodeException, FormatException {
      initialize(name, key, null, strategies, blkSource);
   }

   // Used during initialization
   private void initialize(
      String     name,
      String     key,
      SpellDictionary parent,
      BlockCoder strategies[],
      BlockSource blkSource
   ) throws CodeException, FormatException {
      synchronized(lock) {
         // The inner dictionary gets its own instance of the source
         if(parent == null)
            source = blkSource;
         else
            try {
               source = (BlockSource)blkSource.getClass().newInstance();
            }
            catch (InstantiationException excp) { }
            catch (IllegalAccessException excp) { }
         random = new Random(System.currentTimeMillis());
         source.setProperty(name, key);
         // Load dictionary header
         header = new IndexedHeader();
         header.load(source);
         version = header.getFormatVersion();
         // Initialize word decoding trees
         trees = new BlockHeader[header.getTreeCount()];
         for(int i = 0; i < header.getTreeCount(); i++) {
            trees[i] = new BlockHeader();
            trees[i].load(source, "TREE", i);
         }
         entryBits = new BitReader();
         entryBits.init(source, "ARRY");
         if(version >= 615) {
            wordBits = new BitReader();
            wordBits.init(source, "HWRD");
         }
         charMapper = new TextCodec();
         this.utf8 = header.getUtf8Flag() != 0;
         charMapper.load(source, utf8);
         symbolTable = new SymbolTable();
         symbolTable.load(source, utf8);
         indexer = new KeyIndex();
         indexer.init(source, header, charMapper);
         if(header.isCaseSensitive()) {
            wordTree = new IqatLoader();
            wordTree.load(source, header, this.charMapper);
            ittrTree = new BlockHeader();
            ittrTree.load(source, "Ittr", 0);
            ishtTree = new BlockHeader();
            ishtTree.load(source, "Isht", 0);
            ickaModel = new BitReader();
            ickaModel.init(source, "Icka");
            ivalModel = new BitReader();
            ivalModel.init(source, "Ival");
         }
         // Initialize coding or decoding strategies
         this.strategies = strategies;
         currentIndex  = -1;
         sharedLength  = new byte[2];
         byteRow       = new byte[256];
         charRow       = new char[256];
         savedByteRow  = new byte[256];
         savedCharRow  = new char[256];
         outBuffers    = new byte[2][];
         outBuffers[0] = new byte[256];
         outBuffers[1] = new byte[256];
         charBuffers    = new char[2][];
         charBuffers[0] = new char[256];
         charBuffers[1] = new char[256];
         byteBuffers    = new byte[2][];
         byteBuffers[0] = new byte[10240];
         byteBuffers[1] = new byte[10240];
         metaIndex = new IndexLoader();
         metaIndex.loadEntries(source);
         // Seed used when fallback keys are derived
         int tmpZero  = header.getTrailerOffset() << 8;
         int tmpFlag  = header.getVersion();
         seed = tmpFlag ^ tmpZero ^ tmpFlag ^ 0;
         // When there is magic string, open "inner"
         // dictionary recursively
         if(parent == null && header.getMagic() != 0) {
            this.parent = new SpellDictionary(this);
            this.parent.initialize(
               name, header.getMagicString(), this, strategies, blkSource);
         }
         else  // otherwise link to the outer dictionary, if any
            this.parent = parent;
         syncKeys(this);
      }
   }

   // Decodes the next entry of the dictionary
   private void decodeNext(int mode) throws LookupException {
      int     i;
      boolean lengthStored;
      // Save bitstream marker
      entryBits.saveMark();
      if(version >= 615)
         wordBits.saveMark();
      BitReader wordStream = (version >= 615 ? wordBits : entryBits);
      // Decode the length of the prefix shared with the previous word, plus one
      decodeTree(trees[1], wordStream, sharedLength, 0, 1);
      // Decode the rest of the word, after the shared prefix
      decodeTree(trees[0], wordStream, byteRow, sharedLength[0] - 1, 1);
      // A trailing byte 1 marks an entry whose data length is stored
      if(
         (i = TextCodec.byteLength(byteRow)) > 0 &&
         byteRow[i - 1] == 1
      ) {
         byteRow[i - 1] = 0;
         lengthStored = true;
      }
      else
         lengthStored = false;
      if(this.utf8)
         TextCodec.decodeUtf8(charRow, byteRow);
      else
         charMapper.decodeWithTable(charRow, byteRow, 0);
      // Newer formats don't read entry data in modes 0 and 2
      if(version >= 615 && (mode == 0 || mode == 2)) {
         currentIndex++;
         return;
      }
      currentIndex++;
      if(lengthStored) {
         // Read the length of the entry data
         i = entryBits.readBits(header.getDataLengthBits());
         if(mode != 1) {
            // Skip the entry data
            if(mode == 3 || version < 615) {
               entryBits.skipBits(i);
               return;
            }
            if(version >= 615)
               return;
         }
      }
      // Flip output buffers and do swap
      byte[] buffer  = byteBuffers[bufferIndex];
      byte[] oBuffer = outBuffers[bufferIndex]; //output buffers
      char[] cBuffer = charBuffers[bufferIndex]; // output buffers
      bufferIndex++;
      // Decode the indexes of the trees holding the entry parts
      decodeTree(trees[2], entryBits, buffer, 0, 1);
      i = TextCodec.byteLength(buffer);
      // If decoding is performed and there is some strategy, reset codec
      if(mode == 1 && strategies != null) {
         keyC++;
         resetState();
         alphaCounter   = 0;
         decimalCounter = 0;
         romanCounter   = 0;
         if(!strategies[2].encode(header, null, charRow, 0, i))
            mode = 0;  // give up with CODEC
      }
      if(i >= header.getLongEntryParts()) {
         // Read the length of the entry data
         i = entryBits.readBits(header.getPartsLengthBits());
         if(mode != 1) {
            bufferIndex--;
            entryBits.skipBits(i);
            return;
         }
      }
      // Decode each part with its tree
      for(i = 0; buffer[i] != 0; i++) {
         decodeTree(trees[buffer[i]], entryBits, oBuffer, 0, mode);
         if(mode == 1 && strategies != null) {
            // Prepend the prefix of the tree
            if(trees[buffer[i]].prefix[0] != 0) {
               byte[] s = trees[buffer[i]].prefix;
               byte[] d = oBuffer; //destination buffer
               int  partLength   = TextCodec.byteLength(oBuffer);
               int  prefixLength = TextCodec.byteLength(s);
               System.arraycopy(d, 0, d, prefixLength, partLength + 1);
               System.arraycopy(s, 0, d, 0, prefixLength);
            }
            // Append the suffix of the tree
            if(trees[buffer[i]].suffix[0] != 0) {
               byte[] s = trees[buffer[i]].suffix;
               byte[] d = oBuffer; // dest
               int j, k;
               for(j = TextCodec.byteLength(oBuffer), k = 0; s[k] != 0; 
                     j++, k++)
                  d[j] = s[k];
               d[j] = 0;
            }
            if(utf8)
               TextCodec.decodeUtf8(cBuffer, oBuffer);
            else {
               charMapper.decodeWithTable(
                  cBuffer, oBuffer, trees[buffer[i]].getFlags());
            }
            if(
               !strategies[2].encode(
                  header, trees[buffer[i]], cBuffer, 1, 0)
            ) {
               // Stop passing parts to the strategy
               mode = 0;
            }
         }
      }
      bufferIndex--;
      // Finish the entry and choose the active strategy at random
      if(mode == 1 && strategies != null) {
         strategies[2].encode(header, null, null, 2, 0);
         i = Math.abs(random.nextInt());
         if(keyC >> 2 > 0 && i % 32 <= keyC)
            strategies[2] = strategies[1];
         else
            strategies[2] = strategies[0];
      }
   }

   // Decodes one piece from the bit stream with the given tree
   private void decodeTree(
      BlockHeader tree,
      BitReader   bits,
      byte[]      buffer,
      int         offset,
      int         mode) throws LookupException {
      int i, j, writePos;
      if(tree.getEntryCount() == 0) { // the level selects the action
         // Only mode 1 writes into the buffer
         switch(tree.getLevel()) {
            case 6:
               if(mode == 1) {
                  writePos = 0;
                  if(alphaCounter <= 25)
                     buffer[writePos++] = (byte)(97 + alphaCounter++);
                  buffer[writePos] = 0;
               }
               break;
            case 5:
               if(mode == 1) {
                  writePos = 0;
                  alphaCounter = 0;
                  i = ++decimalCounter;
                  if(i >= 1000)
                     writePos += 3;
                  else if(i >= 100)
                     writePos += 2;
                  else if(i >= 10)
                     writePos += 1;
                  for(buffer[writePos + 1] = 0; i != 0; i /= 10)
                     buffer[writePos--] = (byte)((i % 10) + '0');
               }
               break;
            case 4:
               if(mode == 1) {
                  writePos = 0;
                  romanCounter++;
                  alphaCounter   = 0;
                  decimalCounter = 0;
                  for(i = 0; i < romanCounter / 10; i++)
                     buffer[writePos++] = 'X';
                  if(romanCounter / 5 % 2 == 1 && romanCounter % 5 < 4)
                     buffer[writePos++] = 'V';
                  else if(romanCounter / 5 % 2 == 1 && romanCounter % 5 == 4) {
                     buffer[writePos++] = 'I';
                     buffer[writePos++] = 'X';
                  }
                  else if(romanCounter / 5 % 2 == 0 && romanCounter % 5 == 4) {
                     buffer[writePos++] = 'I';
                     buffer[writePos++] = 'V';
                  }
                  if(romanCounter % 5 < 4)
                     for(i = 0; i < romanCounter % 5; i++)
                        buffer[writePos++] = 'I';
                  buffer[writePos] = 0;
               }
               break;
            case 3:
               if(mode == 1)
                  TextCodec.copyBytes(buffer, byteRow);
               break;
            case 2:
               // Index of the referenced word in the other dictionary
               i = bits.readBits(header.getReferenceBits());
               if(mode == 1) {
                  parent.getWord(i, 2);
                  TextCodec.copyBytes(buffer, parent.byteRow);
               }
               break;
            case 1:
               // Index of the referenced word in this dictionary
               i = bits.readBits(header.getReferenceBits());
               if(mode == 1) {
                  // Save the decoding state, decode the referenced
                  // word and restore the state again
                  TextCodec.copyBytes(savedByteRow, byteRow); // save byteRow
                  TextCodec.copyChars(savedCharRow, charRow); // save charRow
                  int savedEntryPos  = entryBits.getBitPosition();
                  int savedEntryMark = entryBits.getMark();
                  int savedWordPos   = 0;
                  int savedWordMark  = 0;
                  if(version >= 615) {
                     savedWordPos = wordBits.getBitPosition();
                     savedWordMark = wordBits.getMark();
                  }
                  int savedIndex = currentIndex;
                  currentIndex  = -1;
                  entryBits.setMark(0);
                  entryBits.seekToBit(0);
                  if(version >= 615) {
                     wordBits.setMark(0);
                     wordBits.seekToBit(0);
                  }
                  getWord(i, 2);
                  TextCodec.copyBytes(buffer, byteRow);
                  // Restore the current context of index
                  currentIndex = savedIndex;
                  // Restore previous state of variables
                  TextCodec.copyBytes(byteRow, savedByteRow);
                  TextCodec.copyChars(charRow, savedCharRow);
                  entryBits.seekToBit(savedEntryPos);
                  entryBits.setMark(savedEntryMark);
                  if(version >= 615) {
                     wordBits.seekToBit(savedWordPos);
                     wordBits.setMark(savedWordMark);
                  }
               }
               break;
            default: // DO NOTHING
               break;
         }
      }
      else if(tree.getEntryCount() == 1) {  // single fixed piece
         if(mode == 1) {
            // Copy the data following the 84 byte tree header
            j = tree.buffer.length - 84;
            System.arraycopy(tree.buffer.data, 84, buffer,
                             offset, j);
            buffer[offset + j] = 0;
         }
      }
      else {                             // walk the tree bit by bit
         int  bitsLeft = bits.bitsLeft;  // bits left in current byte
         byte b = bits.current;          // current byte
         int  pos;                    // current position in the tree
         int  end;                    // end of the decoded piece
         do {
            pos = 84;
            end = tree.buffer.length;
            while(pos != end) {
               int node = ((tree.buffer.data[pos] & 0xFF) << 24 |
                  (tree.buffer.data[pos + 1] & 0xFF) << 16 |
                  (tree.buffer.data[pos + 2] & 0xFF) << 8) >> tree.shiftBits;
               // if there are no more bits in current byte,
               // get new one
               if(bitsLeft == 0) {
                  bits.readByte();
                  b = bits.current;
                  bitsLeft = 8;
               }
               bitsLeft--;
               // if bit is set, go right
               if((b & 0x80) != 0) {
                  pos += tree.width;
                  end = (node & tree.pointerMask) + 84;
                  if((node & tree.rightLeafBit) != 0) {
                     b = (byte)(b << 1);
                     break;
                  }
               }
               // otherwise go left
               else {
                  pos = (node & tree.pointerMask) + 84;
                  if((node & tree.leftLeafBit) != 0) {
                     b = (byte)(b << 1);
                     break;
                  }
               }
               b = (byte)(b << 1);
            }
            // Copy the decoded piece
            if(mode == 1) {
               int k = end - pos;
               System.arraycopy(tree.buffer.data, pos, buffer, offset, k);
               offset += k;
            }
         } while(end <= 84 || tree.buffer.data[end - 1] != 0);
         // Update the bit reader state
         bits.bitsLeft = bitsLeft;
         bits.current  = b;
      }
   }

   // Reads entry at i'th position
   public final String getWord(int i, int mode) throws LookupException {
      char row[] = getWordChars(i, mode);
      // Somehow, we have to convert to the Java native UTF-16
      return(
         new String(row, 0, TextCodec.charLength(row))
      );
   }

   // Reads character array stored at i'th position; a copy, as the
   // next look-up, of any thread, overwrites the row
   public final char[] getWordChars(int i, int mode) throws LookupException {
      synchronized(lock) {
         if(i >= header.getCount())
            throw new LookupException(257);
         SpellDictionary dc = this;
         if(header.isCaseSensitive())
            dc = this;
         // In mode 1 the entries before the requested one are
         // decoded in mode 3 and the requested one in mode 1
         int skipMode;
         int targetMode;
         if(mode == 1) {
            skipMode = 3;
            targetMode = 1;
         }
         else
            targetMode = skipMode = mode;
         if(mode == 0)
            dc.hasPendingOutput = false;
         if(
            (dc.currentIndex + 1 == i) &&
            (mode != 1 || dc.hasPendingOutput)
         ) {
            // If contiguous position is passed, simple
            // movement is used instead of rebasing model
            dc.decodeNext(mode);
            return dc.copyRow();
         }
         else if(mode == 1)
            dc.hasPendingOutput = true;
         // Position on the nearest indexed entry, then
         // sequentially move to the requested item
         dc.applyEntry(dc.indexer.findEntry(i), mode);
         while(dc.currentIndex < i)
            dc.decodeNext((i == dc.currentIndex + 1) ? targetMode : skipMode);
         return dc.copyRow();
      }
   }

   // A copy of the current row, taken under the lock
   private char[] copyRow() {
      char row[] = new char[charRow.length];
      TextCodec.copyChars(row, charRow);
      return row;
   }

   // Finds the index of the entry closest to the given word
   public final int findIndex(char word[]) throws LookupException {
      synchronized(lock) {
         if(TextCodec.charLength(word) == 0) {
            getWord(0, 0);
            return currentIndex;
         }
         SpellDictionary dc = this;
         if(header.isCaseSensitive())
            dc = this;
         // Locate the block of words beginning before specified word
         dc.applyEntry(indexer.findKeyEntry(word), 0);
         int bestIndex, bestDistance = 0;
         do
            dc.decodeNext(0);
         while(dc.compareWords(word, charRow) > 0 && currentIndex + 1 < header.getCount());
         // Among the matching entries pick the one with the smallest distance
         bestIndex = currentIndex;
         bestDistance = 0x7FFFFFFF;
         while(bestDistance > 0 && dc.compareWords(word, charRow) == 0 && currentIndex + 1 < header.getCount()) {
            int distance;
            if(!header.isCaseSensitive() && !dc.charMapper.hasTab(word, charRow))
               distance = dc.charMapper.editDistance(word, charRow);
            else {
               char head1[] = new char[word.length];
               char head2[] = new char[charRow.length];
               TextCodec.splitAtTab(word, head1, null);
               TextCodec.splitAtTab(charRow, head2, null);
               distance = dc.charMapper.editDistance(head1, head2);
            }
            if(distance < bestDistance) {
               bestIndex = currentIndex;
               bestDistance = distance;
               if(distance == 0)
                  break;
            }
            dc.decodeNext(0);
         }
         return bestIndex;
      }
   }

   // Positions the decoder at the given index entry
   private void applyEntry(KeyIndexEntry entry, int mode) {
      int k;
      k = entry.shift;
      if(entry.index >= 0)
         k = ((k & 0x12492492) ^ (keyB & 0x12492492)) >> 1 | 
             ((k & 0x09249249) ^ (keyB & 0x09249249)) << 1 | 
             (k & 0x24924924);
      if(this.utf8)
         TextCodec.encodeUtf8(byteRow, entry.text);
      else
         charMapper.encodeWithTable(byteRow, entry.text, 0);
      TextCodec.copyChars(charRow, entry.text);
      if(version >= 615)
         wordBits.seekToBit(entry.shiftHW);
      if(version < 615 || mode == 1)
         entryBits.seekToBit(k);
      currentIndex = entry.index;
   }

   public final DictionaryProvider getParent() {
      return parent;
   }

   public final Dictionary getDictionary() {
      return header;
   }

   // Compares two words, splitting them at a tab where needed
   public final int compareWords(char word1[], char word2[]) {
      if(!header.isCaseSensitive() && !charMapper.hasTab(word1, word2))
         return charMapper.compare(word1, word2);
      char head1[] = new char[word1.length];
      char head2[] = new char[word2.length];
      TextCodec.splitAtTab(word1, head1, null);
      TextCodec.splitAtTab(word2, head2, null);
      return charMapper.compare(head1, head2);
   }

   // Counts the INFO blocks of the source
   public final int countEntries() {
      int i = 0;
      try {
         // readBlock signals a missing block with CodeException
         while(true)
            source.readBlock(null, "INFO", i++);
      }
      catch (CodeException excp) {
         return i - 1;
      }
   }

   // Reads the first line of the i-th INFO block
   public final String readLine(int i) {
      DataBuffer infoBlock = new DataBuffer();
      source.readBlock(infoBlock, "INFO", i);
      int count;
      for(count = 0; count < infoBlock.length; count++)
         if(infoBlock.data[count] == '\n' || infoBlock.data[count] == '\r')
            break;
      char buffer[] = new char[count + 1];
      charMapper.decodeRecord(buffer, 0, infoBlock.data, 0, count);
      return(new String(buffer, 0, TextCodec.charLength(buffer)));
   }

   // Passes the parts of the i-th INFO block, following its first line,
   // to the first strategy
   public final void parseEntries(int i) {
      synchronized(lock) {
         DataBuffer infoBlock = new DataBuffer();
         source.readBlock(infoBlock, "INFO", i);
         // Skip the first line
         int pos, previousTreeIndex, treeIndex, partLength;
         for(pos = 0; pos < infoBlock.length; pos++) {
            if(infoBlock.data[pos] == '\n')
               break;
         }
         pos++;
         // Ask the strategy whether to continue
         if(!strategies[0].encode(header, null, null, 3, 0))
            return;
         // Flip output buffers and do swap
         byte oBuffer[] = outBuffers[bufferIndex];
         char cBuffer[] = charBuffers[bufferIndex];
         bufferIndex++;
         treeIndex = 0;
         previousTreeIndex = treeIndex;
         for(; pos < infoBlock.length;) {
            if(infoBlock.data[pos] == 0)
               break;
            // A '/' followed by two digits selects the tree of the part
            if(infoBlock.data[pos] == '/') {
               pos++;
               if(infoBlock.data[pos] == '/');
               else {
                  if(infoBlock.data[pos] >= '0' && infoBlock.data[pos] <= '9') {
                     treeIndex = (infoBlock.data[pos] - '0') * 10;
                     pos++;
                     if(infoBlock.data[pos] >= '0' && infoBlock.data[pos] <= '9') {
                        treeIndex += (infoBlock.data[pos] - '0');
                        pos++;
                     }
                     else
                        treeIndex = previousTreeIndex;
                  }
                  else
                     treeIndex = previousTreeIndex;
               }
            }
            // Copy the part up to the next single '/', "//" stands for '/'
            for(partLength = 0;
                pos < infoBlock.length && infoBlock.data[pos] != 0 &&
                  (pos >= infoBlock.length - 1 || infoBlock.data[pos] != '/' ||
                  infoBlock.data[pos + 1] == '/');
                pos++) {
               if(partLength >= 251)
                  break;
               if(pos == infoBlock.length - 1 && infoBlock.data[pos] == '/') {
                  pos++;
                  break;
               }
               if(pos < infoBlock.length - 1 && infoBlock.data[pos] == '/' &&
                  infoBlock.data[pos + 1] == '/')
                  pos++;
               oBuffer[partLength++] = infoBlock.data[pos];
            }
            // For UTF-8 words, don't cut a multi-byte character:
            // move back to its first byte
            if(this.utf8 && infoBlock.length > 0) {
               int iterCount = 0;
               for(; partLength - iterCount > 0 && (oBuffer[partLength - 1 - iterCount] & 0x80) == 0x80; ) {
                  int b = oBuffer[partLength - 1 - iterCount] & 0xFF;
                  iterCount++;
                  if(b >= 0xC2 && b <= 0xDF) {
                     if(iterCount <= 1 && partLength - iterCount != 0) {
                        partLength -= iterCount;
                        pos -= iterCount;
                     }   
                     break;
                  }
                  else if(b >= 0xE0 && b <= 0xEF) {
                     if(iterCount <= 2 && partLength - iterCount != 0) {
                        partLength -= iterCount;
                        pos -= iterCount;
                     }   
                     break;
                  }
                  else if(b >= 0xF0 && b <= 0xF4) {
                     if(iterCount <= 3 && partLength - iterCount != 0) {
                        partLength -= iterCount;
                        pos -= iterCount;
                     }   
                     break;
                  }
               }
            }
            // treeIndex contains current tree index
            oBuffer[partLength] = 0;
            if(this.utf8)
               TextCodec.decodeUtf8(cBuffer, oBuffer);
            else
               charMapper.decodeWithTable(cBuffer, oBuffer, trees[treeIndex].getFlags());
            if(!strategies[0].encode(header, trees[treeIndex], cBuffer, 1, 0)) {
               bufferIndex--;
               return;
            }
            previousTreeIndex = treeIndex;
         }
         strategies[0].encode(header, null, null, 2, 0);
         bufferIndex--;
      }
      return;
   }

   // Validates the given key pair and, if it fits this dictionary,
   // stores its key words and updates the strategies
   public final boolean verifyKey(String mlang, String regna) {
      KeyValidator kv = new KeyValidator();
      boolean done = kv.validate(mlang, regna);
      if(!done || kv.isFlagSet())
         return false;
      if(header.getVersion() == kv.getSerial() || header.getMagic() == kv.getSerial()) {
         keyState = kv.getKeyWords();
         if(strategies != null)
            strategies[1].update(kv.getSerial(), keyState);
         syncKeys(parent);
         return true;
      }
      else
         return false;
   }

   // Sets the keys and chooses the strategies: strategies[0] is the
   // initial one, strategies[1] the keyed one and strategies[2] the active one
   private void syncKeys(SpellDictionary dc) {
      if(strategies == null)
         return;
      if(
         !strategies[0].check(header.getVersion(), keyState)
      ) {
         // Derive fallback keys
         keyState[0] = 0xABCDFEED;
         keyState[1] = (header.getTrailerLength() ^ seed) & 0xFFFF;
         strategies[1].update(header.getVersion(), keyState);
         keyState[0] = header.getVersion();
         keyState[1] ^= keyState[0];
         keyState[2] ^= keyState[1];
         if(!strategies[0].check(header.getVersion(), keyState))
            return;
      }
      keyA = keyState[0];
      keyB = keyState[1];
      keyC = keyState[2];
      // Share the keys with the linked dictionary
      if(dc != null) {
         dc.syncKeys(null);
         if(keyA >>> 24 == 0 || dc.keyA >>> 24 == 0) {
            if(keyA >>> 24 != 0) {
               keyA = dc.keyA;
               keyB = dc.keyB;
               keyC = dc.keyC;
            }
            else {
               dc.keyA = keyA;
               dc.keyB = keyB;
               dc.keyC = keyC;
            }
         }
         // Both keep the larger keyC
         if(keyC > dc.keyC)
            dc.keyC = keyC;
         else
            keyC = dc.keyC;
      }
      // Without keys the initial strategy is used
      if(keyA >>> 24 == 0)
         strategies[1] = strategies[0];
      // Random choice weighted by keyC
      int k = Math.abs(random.nextInt());
      if(keyC >> 2 > 0 && k % 32 <= keyC)
         strategies[2] = strategies[1];
      else
         strategies[2] = strategies[0];
   }

   public final void resetState() {
      propagateKeys(parent);
   }

   // Stores the keys in the strategies of this dictionary and then of
   // the given one, both keeping the larger keyC
   private void propagateKeys(SpellDictionary dc) {
      SpellDictionary dc0 = this;
      SpellDictionary dc1 = dc;
      while(true) {
         if(dc1 != null)
         {
            if(dc0.keyC > dc1.keyC)
               dc1.keyC = dc0.keyC;
            else
               dc0.keyC = dc1.keyC;
         }
         if(dc0.strategies != null) {
            dc0.keyState[0] = dc0.keyA;
            dc0.keyState[1] = dc0.keyB;
            dc0.keyState[2] = dc0.keyC;
            dc0.strategies[1].update(dc0.header.getVersion(), dc0.keyState);
         }
         if(dc1 == null)
            return;
         dc0 = dc1;
         dc1 = null;
      }
   }

   private void closeChain(SpellDictionary dc) {
      if(dc != null)
         dc.closeChain(null);
      if(source != null)
         source.reset();
   }

   public final void closeAll() {
      closeChain(parent);
   }
}
