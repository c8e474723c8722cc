package kotlinx.coroutines

/**
 * Base class for the nodes registered on a [JobSupport]; disposing a node removes it from its job.
 */
public abstract class JobNode : CompletionHandlerBase(), DisposableHandle, Incomplete {
    /** Always is `true` for [JobNode]. */
    override val isActive: Boolean get() = true
    /** Always is `null` for [JobNode]. */
    override val list: NodeList? get() = null

    /**
     * Set when the node is registered; dispose or toString before that throws
     * UninitializedPropertyAccessException.
     */
    public lateinit var job: JobSupport

    public override fun dispose() { job.removeNode(this) }
    override fun toString(): String = "$classSimpleName@$hexAddress[job@${job.hexAddress}]"
}
