package de.elvotec.idea.bb.cache.blob;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.Visitor;
import de.elvotec.dbaccess.helper.exceptions.DatabaseException;
import de.elvotec.idea.bb.cache.CacheEntry;
import de.elvotec.idea.bb.cache.ons.CacheSizeAware;
import de.elvotec.idea.bb.cache.ons.ObjectNamingService;
import de.elvotec.idea.bb.cache.ons.SimpleObjectNamingService;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.mlsupport.dom.support.XmlViewable;
import de.elvotec.mlsupport.dom.support.XmlViewableVisitor;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;

/**
 * Blob chunk that accepts data requests for special blob range.
 * Each request that is not covered by the stored data reads
 * the requested range again.
 */
@RevisionInfo(
    revision = "$Revision: 65647 $",
    name = "$Name: 16.0.0.687_201612052302 $"
)
public class CachedBlobChunk
        implements Serializable, CacheSizeAware, XmlViewable
{
  private static final long serialVersionUID = 9155780473320813455L;

  /**
   * Shared zero-length buffer for the end-of-data result, so no array is allocated per miss.
   */
  private static final byte[] EMPTY_BYTE_ARRAY = new byte[0];

  //
  // variables
  private DBIdent dbIdent;
  private Object blobId;

  private int blobSize;

  private String cacheKey;

  private String fileKey;

  /**
   * Weakly held so this chunk does not keep its cache entry alive; transient, so it is gone after
   * deserialisation until getCacheSize is called again.
   */
  private transient WeakReference<CacheEntry<?>> cacheEntryRef;

  // simple statistic (no sync - no warning)
  private int miss;
  /**
   * Counters are updated without a common lock, so concurrent calls may lose increments.
   */
  private int hit;

  // ring buffer of weakly held synchronizers for recently requested chunk areas
  private transient WeakReference<ChunkSynchronizer>[] syncList = new WeakReference[5];
  private int syncListNewEntryPos = 0;

  //
  // Constructor

  /**
   * Create a blob chunk that could deliver data
   * out of this chunk.
   * @param aDbId the id of the database
   * @param fileKey the optional file store key of the blob
   * @param aBlobId the id of the blob
   * @param aBlobSize the size of the blob
   * @param aCacheKey the key of cache ons entry
   */
  public CachedBlobChunk(final DBIdent aDbId, final String fileKey,
                         final Object aBlobId, final int aBlobSize, final String aCacheKey)
  {
    dbIdent = aDbId;
    blobId = aBlobId;
    blobSize = aBlobSize;
    cacheKey = aCacheKey;
    this.fileKey = fileKey;
  }

  //
  // public methods

  /**
   * Returns a part of this chunk. If this part is not in the
   * chunks cache range then this chunk will be refreshed.
   *
   * @param aChunkStartPos the start org the blob block.
   * @param aChunkSize the maximum size of the block.
   *
   * @return the stream data object.
   * @exception IOException if the blob can not be accessed
   *    within the database.
   */
  public StreamData getChunk(int aChunkStartPos, int aChunkSize)
          throws IOException
  {
    StreamData result;

    // Requests that begin inside the same requested area share one lock and one data holder, so
    // only one thread reads a given area at a time.
    final ChunkSynchronizer chunkSync = getChunkSynchronizer(aChunkStartPos, aChunkSize);

    synchronized (chunkSync)
    {
      CacheData localCopy = chunkSync.data;

      // A hit needs the start position to lie inside the data already held: from chunkStartPos up
      // to, but not including, chunkStartPos plus the held length.
      if (localCopy == null || aChunkStartPos < localCopy.chunkStartPos ||
              aChunkStartPos >= localCopy.chunkStartPos + localCopy.streamData.length)
      {
        // re-read blob data

        miss++;

        StreamData nextPart = exhGetChunk(aChunkStartPos, aChunkSize);
        // Nothing was read: an empty result with length -1 marks the end of data, and the held
        // copy is left as it was.
        if (nextPart == null) result = new StreamData(EMPTY_BYTE_ARRAY, 0, -1);
        else
        {
          localCopy = new CacheData();
          localCopy.streamData = nextPart;
          localCopy.chunkStartPos = aChunkStartPos;

          // replace stream per synchronizer
          chunkSync.data = localCopy;

          // A new StreamData is returned so the caller cannot change the position or length of the
          // held copy.
          result = new StreamData(nextPart.data, nextPart.pos, nextPart.length);
        }
      }
      else
      {
        hit++;

        // use existing stream data

        int start = aChunkStartPos - localCopy.chunkStartPos;
        int length = localCopy.streamData.length - start;

        result = new StreamData(localCopy.streamData.data, start, length);
      }

      CacheEntry<?> cacheEntry = cacheEntryRef == null ? null : cacheEntryRef.get();
      if (cacheEntry != null)
      {
        // The entry's memory use is updated to a fixed 450 plus the bytes returned, and only while
        // the cache entry is still reachable.
        long newSize = 450 + result.length;

        SimpleObjectNamingService simpleObjectNamingService = (SimpleObjectNamingService) Startup.getDiscoverSingleton().get(ObjectNamingService.class);
        simpleObjectNamingService.changeUsedMemory(cacheEntry, newSize);
      }
    }

    // return result data
    return result;
  }

  /**
   * Reads the data from the file store or the selected database.
   * @param aChunkStartPos the start pos of the block within the blob
   * @param aChunkSize the maximum size of the block
   * @return the read stream data
   * @throws IOException if the blob can not be read from the database
   */
  private StreamData exhGetChunk(int aChunkStartPos, int aChunkSize) throws IOException
  {
    StreamData sd = null;

    try
    {
      // A file key takes precedence; the database is read only when no file key is set.
      if (fileKey != null) sd = BlobStreamHandler.getFsChunk(fileKey, aChunkStartPos, aChunkSize, blobSize);
      else sd = BlobStreamHandler.getChunk(dbIdent, blobId, aChunkStartPos, aChunkSize, blobSize);
      return sd;
    }
    catch (DatabaseException ex)
    {
      // After a database failure this chunk's naming entry is unbound, so the next request builds
      // a new chunk.
      SimpleObjectNamingService simpleObjectNamingService = (SimpleObjectNamingService) Startup.getDiscoverSingleton().get(ObjectNamingService.class);
      simpleObjectNamingService.unbind(cacheKey);
      throw new IOException("Can not read blob data from database", ex);
    }
  }

  private ChunkSynchronizer getChunkSynchronizer(int aChunkStartPos, int aChunkSize)
  {
    ChunkSynchronizer sync = null;

    // search for an existing synchronizer for the block
    // that is needed
    synchronized (syncList)
    {
      // Finds the first synchronizer whose requested area contains the start position; the
      // requested size is not compared.
      for (WeakReference<ChunkSynchronizer> wr : syncList)
      {
        if (wr != null)
        {
          ChunkSynchronizer tmp = wr.get();

          // check the chunk area

          if (tmp != null && aChunkStartPos >= tmp.requestedChunkStartPos &&
                  aChunkStartPos < tmp.requestedChunkStartPos + tmp.requestedChunkSize)
          {
            sync = tmp;
            break;
          }
        }
      }

      // if not, create a new one and add the chunk to the list

      if (sync == null)
      {
        sync = new ChunkSynchronizer(aChunkStartPos, aChunkSize);
        // Once full, the oldest slot is overwritten, so at most five areas are tracked and an
        // evicted area gets a new lock.
        syncList[syncListNewEntryPos] = new WeakReference<ChunkSynchronizer>(sync);
        syncListNewEntryPos = (syncListNewEntryPos + 1) % syncList.length;
      }

      return sync;
    }
  }

  @Override
  public long getCacheSize(final CacheEntry<?> cacheEntry)
  {
    // Keeps the entry so getChunk can report its memory use later; the fixed initial size of 100
    // is only the starting estimate.
    cacheEntryRef = new WeakReference<CacheEntry<?>>(cacheEntry);

    return 100;
  }

  private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException
  {
    in.defaultReadObject();
    syncList = new WeakReference[5];
  }


  /**
   * How many reqeusts for chunk data were handled without blob calls.
   *
   * @return the hits
   */
  public int getHit()
  {
    return hit;
  }

  /**
   * How many reqeusts for chunk data were handled with blob calls.
   *
   * @return the miss
   */
  public int getMiss()
  {
    return miss;
  }

  /**
   * @return the blob id
   */
  public String getBlobId()
  {
    // Fails if the blob id is null.
    return blobId.toString();
  }

  @Override
  public Object acceptVisitor(Visitor visitor)
  {
    final XmlViewableVisitor viewableVisitor = (XmlViewableVisitor) visitor;
    return viewableVisitor.visitCachedBlobChunk(this);
  }

  //
  // internal class

  /**
   * A cache entry that can store the returned full blob chunk.
   */
  static class CacheData
          implements Serializable
  {
    private static final long serialVersionUID = 8701722452416403892L;

    // the container of the chunk data
    private StreamData streamData;

    // the blob pos of the first byte of the chunk
    private int chunkStartPos;
  }

  /**
   * Lock object and data holder for one requested chunk area.
   */
  @RevisionInfo(
          revision = "$Revision: 65647 $",
          name = "$Name: 16.0.0.687_201612052302 $"
  )
  private class ChunkSynchronizer
  {
    // the chunk area that can be handled by this synchronizer
    CacheData data;
    int requestedChunkStartPos;
    int requestedChunkSize;

    public ChunkSynchronizer(int aChunkStartPos, int aChunkSize)
    {
      requestedChunkStartPos = aChunkStartPos;
      requestedChunkSize = aChunkSize;
    }
  }
}
