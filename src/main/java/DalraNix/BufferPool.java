package DalraNix;

import java.util.ArrayList;
import java.util.List;

/**
 * Requests go to three fixed size tiers plus a list of oversized buffers. Tier choice assumes
 * small <= medium <= large.
 */
public class BufferPool
{
private final Object lock = new Object();

private final int smallSize;

private final int mediumSize;

private final int largeSize;

private PoolStack<PooledBuffer> smallPool = new PoolStack<PooledBuffer>();

private PoolStack<PooledBuffer> mediumPool = new PoolStack<PooledBuffer>();

private PoolStack<PooledBuffer> largePool = new PoolStack<PooledBuffer>();

private List<PooledBuffer> oversized = new ArrayList<PooledBuffer>();

/**
     * allocated bytes
     */
private long allocatedBytes = 0;

/**
     * Initializes a new instance of the BufferPool class.
     */
public BufferPool(int smallSize, int mediumSize, int largeSize)
{
this.smallSize = smallSize;
this.mediumSize = mediumSize;
this.largeSize = largeSize;
}

/**
     * Acquires a buffer.
     */
public PooledBuffer acquire(int minimumSize)
{
// The first tier that fits is used. With sizes 1024/8192/65536, a request for 2000 returns an
// 8192-byte buffer.
if (minimumSize <= this.smallSize)
{
return this.acquireSmall();
}
else if (minimumSize <= this.mediumSize)
{
return this.acquireMedium();
}
else if (minimumSize <= this.largeSize)
{
return this.acquireLarge();
}
else
{
return this.acquireOversized(minimumSize);
}
}

/**
     * Acquires the small size.
     */
private PooledBuffer acquireSmall()
{
// Only newly created buffers add to allocatedBytes; reuse from the pool does not, and nothing
// shown lowers it.
synchronized (lock)
{
// pooled?
if (this.smallPool.count() > 0)
{
return this.smallPool.pop();
}

// new
this.allocatedBytes += this.smallSize;
return new PooledBuffer(this.smallSize, this);
}
}

/**
     * Acquires the medium size.
     */
private PooledBuffer acquireMedium()
{
synchronized (lock)
{
// pooled?
if (this.mediumPool.count() > 0)
{
return this.mediumPool.pop();
}

// new
this.allocatedBytes += this.mediumSize;
return new PooledBuffer(this.mediumSize, this);
}
}

/**
     * Acquires the large size.
     */
private PooledBuffer acquireLarge()
{
synchronized (lock)
{
// pooled?
if (this.largePool.count() > 0)
{
return this.largePool.pop();
}

// new
this.allocatedBytes += this.largeSize;
return new PooledBuffer(this.largeSize, this);
}
}

/**
     * Acquires a buffer for a size larger than large.
     */
private PooledBuffer acquireOversized(int minimumSize)
{
synchronized (lock)
{
// pooled?
for (int i = 0; i < oversized.size(); i++)
{
// The first pooled buffer that is large enough is taken and removed from the list, even if it is
// far larger.
PooledBuffer pooled = this.oversized.get(i);

if (minimumSize <= pooled.getCapacity())
{
this.oversized.remove(i);
return pooled;
}
}

// new
int roundedSize = this.roundUpToPowerOfTwo(minimumSize);
this.allocatedBytes += roundedSize;
return new PooledBuffer(roundedSize, this);
}
}

/**
     * Puts a released buffer back on the stack of its tier, or on the oversized list.
     */
void release(PooledBuffer buffer)
{
synchronized (lock)
{
int capacity = buffer.getCapacity();
if (capacity == this.smallSize)
{
this.smallPool.push(buffer);
}
else if (capacity == this.mediumSize)
{
this.mediumPool.push(buffer);
}
else if (capacity == this.largeSize)
{
this.largePool.push(buffer);
}
else
{
this.oversized.add(buffer);
}
}
}

/**
     * Returns the next highest power of 2 if necessary
     */
private int roundUpToPowerOfTwo(int n)
{
// Decrementing first keeps exact powers unchanged, so 64 stays 64. The shifts set every lower bit.
// Inputs above 2^30 overflow to a negative size.
n--;
n |= n >> 1;
n |= n >> 2;
n |= n >> 4;
n |= n >> 8;
n |= n >> 16;
n++;
return n;
}
}
