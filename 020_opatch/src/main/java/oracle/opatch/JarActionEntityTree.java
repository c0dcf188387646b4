/*
 * Merges the archive chains of many jar actions into one shared tree, so actions that reach the
 * same nested archive share the node for it. Every chain is added under a single static root at
 * level -1, and nothing here ever removes nodes, so the tree keeps growing across calls. Each
 * level of a chain becomes one node; nodes are matched by level, name and path, ignoring case. The
 * action itself is attached only to the node for the last chain element. Later code can walk the
 * tree and ask whether a leaf belongs to a jar action or a delete-jar action.
 */
package oracle.opatch;

import java.util.ArrayList;

import oracle.opatch.opatchlogger.OLogger;

public class JarActionEntityTree
{
    /**
     * The shared root has level -1 so that the first chain element, at level 0, becomes its child.
     * It starts with no children, so isLeaf is true until the first chain is added.
     */
    private static TreeNode root = new TreeNode(-1, "", "", null, null);
    private static JarActionEntityTree tree = new JarActionEntityTree();

    /**
     * One element of an archive chain. level is its depth from 0 at the outermost archive, and
     * parent links back toward the root. entryName joins the element's path and name as given by
     * MultiJarUtil.combineEntry.
     */
    public static class TreeNode
    {
        private int level;
        private String jarName;
        private String jarPath;
        private ArrayList childs;
        private TreeNode parent;
        private String entryName;  //entry like ejb/jar1.jar etc
        private JarActionEntity jarActionEntity;  //action attached to this node, set on the last level
        /**
         * Starts false and changes only through setEntryExist.
         */
        private boolean entryExist = false; //is entry in original Jar

        public TreeNode(int level, String jarName, String jarPath, ArrayList childs, TreeNode parent)
        {
            this.level = level;
            this.jarName = jarName;
            this.jarPath = jarPath;
            this.childs = childs;
            this.parent = parent;
        }
        public TreeNode(int level, String jarName, String jarPath, ArrayList childs)
        {
            this.level = level;
            this.jarName = jarName;
            this.jarPath = jarPath;
            this.childs = childs;
            this.parent = null;
        }
        public TreeNode getParent()
        {
            return parent;
        }
        public String getJarName()
        {
            return jarName;
        }
        protected void setJarName(String jarName)
        {
            this.jarName = jarName;
        }
        public String getJarPath()
        {
            return jarPath;
        }
        protected void setJarPath(String jarPath)
        {
            this.jarPath = jarPath;
        }
        public ArrayList getChilds()
        {
            return childs;
        }
        protected void setChilds(ArrayList childs)
        {
            this.childs = childs;
        }
        public int getLevel()
        {
            return level;
        }
        protected void setLevel(int level)
        {
           this.level = level;
        }
        /**
         * A node whose child list is null counts as a leaf just like one with an empty list, so
         * callers never need to null-check getChilds after isLeaf returns false.
         */
        public boolean isLeaf()
        {
            return (childs == null || childs.size() == 0);
        }

        public String getEntryName()
        {
            return entryName;
        }

        protected void setEntryName(String entryName)
        {
            this.entryName = entryName;
        }

        public boolean isEntryExist()
        {
            return entryExist;
        }

        protected void setEntryExist(boolean entryExist)
        {
            this.entryExist = entryExist;
        }

        protected JarActionEntity getJarAction()
        {
            return jarActionEntity;
        }

        protected void setJarActionEntity(JarActionEntity jarActionEntity)
        {
            this.jarActionEntity = jarActionEntity;
        }

        /**
         * Node identity for merging chains is level, jar name and jar path, each compared ignoring
         * case. Parent, children, entry name and attached action are not compared, so nodes at the
         * same level under different parents can compare equal.
         */
        public boolean equals(Object o)
        {
            StringBuffer buff = new StringBuffer("TreeNode::equals() called");
            OLogger.debug(buff.toString());
            if(o instanceof TreeNode)
            {
                TreeNode cprNode = (TreeNode)o;
                String jarname = cprNode.getJarName() ;
                String jarPath = cprNode.getJarPath();
                int level = cprNode.getLevel();
                buff = new StringBuffer("[This info ] level: " + this.getLevel() + " JarName: " + this.getJarName() + " JarPath: " + this.getJarPath());
                buff.append("[Compare Info ] level: " + level + " JarName: " +jarname + " JarPath: " + jarPath);
                OLogger.debug(buff.toString());
                if(level == this.getLevel() && jarname.equalsIgnoreCase(this.getJarName()) && jarPath.equalsIgnoreCase(this.getJarPath()))
                {
                    return true;
                }
            }
            return false;
        }
    }
    private JarActionEntityTree()
    {

    }
    public static JarActionEntityTree getInstance()
    {
        return tree;
    }
    public static TreeNode getRoot()
    {
        return root;
    }

    /**
     * Adds jarList[level] under the given node, reusing a matching child if one exists, then
     * recurses one level deeper with that node as parent. It stops once level reaches
     * jarList.length. For a chain of 3 it touches levels 0, 1 and 2, then returns.
     */
    private static void addJarActionNodes(int level,
                           String[] jarList,
                           String[] jarPathList,
                           JarActionEntity ja,
                           TreeNode root)
    {
        StringBuffer buff = new StringBuffer("JarActionTree::addJarActionNodes() called");
        OLogger.debug(buff.toString());
        if(level >= jarList.length)
        {
            return ;
        }

        buff = new StringBuffer("Adding Jar Action Node Info : " + "[Level]" + root.getLevel() + " [Jar Path]" +
                                 root.getJarPath() + " [Name]" + root.getJarName() + " [isLeaf]" + root.isLeaf());
        OLogger.debug(buff.toString());
        TreeNode curNode = new TreeNode(level, jarList[level], jarPathList[level], null, root);
        // When a matching child already exists, the new node is discarded and the existing one is
        // used. Its entry name and attached action are left as they were, so the first action
        // added for a chain keeps the leaf.
        if(!root.isLeaf()) // To check whether this node already exist.
        {
            ArrayList childs = root.getChilds();
            boolean nodeExist = false;
            for(int i = 0; i < childs.size(); i++)
            {
                if(curNode.equals(childs.get(i)))
                {
                    nodeExist = true;
                    curNode = (TreeNode)childs.get(i);
                    break;
                }
            }
            if(!nodeExist)
            {
                //adding to Tree if not exist in tree
                curNode.setEntryName(MultiJarUtil.combineEntry(jarPathList[level],jarList[level]));
                // Only the last chain element gets the action attached.
                if(level == jarList.length -1)
                {
                    curNode.setJarActionEntity(ja);
                }
                childs.add(curNode);
                root.setChilds(childs);
            }
        }
        else
        {
            // The first child of a node gets a fresh list, because a leaf's child list may be
            // null.
            ArrayList childs = new ArrayList();
            curNode.setEntryName(MultiJarUtil.combineEntry(jarPathList[level],jarList[level]));
            if(level == jarList.length -1)
            {
                curNode.setJarActionEntity(ja);
            }
            childs.add(curNode);
            root.setChilds(childs);
        }
        // Recursing into the found-or-added node makes later chain elements hang beneath the
        // shared prefix.
        addJarActionNodes(level + 1,
                          jarList,
                          jarPathList,
                          ja,
                          curNode);
    }
    /**
     * Entry point: takes the chain from the action's own lists and inserts it starting at level 0.
     */
    protected static void addJarActionNodes(String oracleHomePath,
                                            JarActionEntity ja, TreeNode root)
    {
        // Its return value is ignored; the chain lists are read from ja right after this call.
        ja.getParentFilePath(oracleHomePath);
        String[] jarPathList = ja.getJarPathList();
        // Removes oracleHomePath's length in characters from the first path, so the tree keys on
        // paths relative to the home. For home "/u01/oh" and "/u01/oh/lib", the stored path is
        // "/lib". This step changes the array returned by getJarPathList in place.
        if(jarPathList.length >0)
            jarPathList[0] =  jarPathList[0].substring(oracleHomePath.length()); // Only include jarPath instead of the full path
        StringBuffer buff = new StringBuffer("Added Jar Action Info : ");
        buff.append("[Node Number:] " + jarPathList.length);
        for(int i = 0; i < jarPathList.length; i++)
        {
            buff.append("[JarName] " + ja.getJarList()[i]);
            buff.append("[JarPath] " + jarPathList[i]);
        }
        OLogger.debug(buff.toString());
        addJarActionNodes(0, ja.getJarList(), jarPathList,
                          ja, root);
    }

    // prints the tree, for testing only
    protected static void taverse(TreeNode root)
    {
        // Prints the tree depth-first: each child is printed, then that child's subtree, before
        // the next sibling is printed.
        if(root == null || root.isLeaf())
            return;
        ArrayList childs = root.getChilds();
        for(int i = 0; i < childs.size(); i++)
        {
            TreeNode child = (TreeNode)childs.get(i);
            System.out.println("------------------------------------");
            System.out.println(child.getJarName()  + " " +
                               child.getJarPath() + " " +
                               child.getLevel());
            System.out.println("------------------------------------");
            taverse(child);
        }
    }

    /**
     * Only nodes with an attached action, normally the last chain level, may be passed here and to
     * isJarActionNode. A node without one throws NullPointerException.
     */
    protected static boolean isDeleteJarActionNode(TreeNode curNode)
    {
        return curNode.getJarAction().getActionName().equals("DeleteJarAction");
    }

    protected static boolean isJarActionNode(TreeNode curNode)
    {
        return curNode.getJarAction().getActionName().equals("JarAction");
    }
}
