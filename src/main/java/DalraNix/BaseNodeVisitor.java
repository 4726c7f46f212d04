/*
 * Base for visitors over parse nodes: visit asks the subclass's shouldVisit first and runs doVisit
 * only when it returns true, while the shared context, reporter and error list are fixed at
 * construction for subclasses to use. The static checks let subclasses test the shape of a node.
 */
package DalraNix;

import java.util.List;

/**
 * Abstract Base class for parse results visitors.
 *
 */
abstract class BaseNodeVisitor
{
    /** Context  */
	protected final ParseContext context;
    protected final ErrorReporter reporter;
    protected final List<Exception> errors;

    protected BaseNodeVisitor(ParseContext context, ErrorReporter reporter, List<Exception> errors)
    {
        this.context = context;
        this.reporter = reporter;
        this.errors = errors;
    }

    public void visit(ParseNode node)
    {
        if (!shouldVisit(node))
            return;

        doVisit(node);
    }

    protected abstract void doVisit(ParseNode node);

    protected abstract boolean shouldVisit(ParseNode node);


    /**
     * True only for a CompositeNode that has at least one child and a non-null token.
     */
    protected static boolean isSupportedNode(ParseNode node)
    {
        if (!(node instanceof CompositeNode))
            return false;
        boolean isValid = true;
        if (node.getChildren().size() == 0)
            isValid = false;
        if (node.getToken() == null)
            isValid = false;
        return isValid;
    }

    protected static boolean isSupportedLeaf(ParseNode node)
    {
        if (!((node instanceof ValueNode) || (node instanceof ReferenceNode) || (node instanceof ParameterNode)))
            return false;
        boolean isValid = true;
        if (node.getChildren().size() == 0)
            isValid = false;
        // Parameter nodes are exempt from the child requirement, but the token check below still
        // applies to them.
        if (node instanceof ParameterNode)
            isValid = true;
        if (node.getToken() == null)
            isValid = false;
        return isValid;
    }


	public ParseContext getContext() {
		return context;
	}

}
