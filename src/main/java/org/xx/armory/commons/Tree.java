package org.xx.armory.commons;

import java.util.Collection;

/**
 * A tree of objects, which may have several roots.
 *
 * @param <E>
 *     stored object type.
 */
public interface Tree<E> {
    /**
     * Gets the root nodes.
     *
     * @return the root nodes.
     */
    Collection<? extends Node<E>> roots();

    /**
     * Removes all nodes.
     */
    void clear();

    /**
     * Adds a root node.
     *
     * @param rootObj
     *     the object stored in the new node.
     *
     * @return the new node.
     */
    Node<E> add(E rootObj);

    /**
     * A node of a {@link Tree}.
     *
     * @param <E>
     *     stored object type.
     */
    interface Node<E> {
        /**
         * Gets the containing tree.
         *
         * @return the tree.
         */
        Tree<E> tree();

        /**
         * Gets the stored object.
         *
         * @return the object.
         */
        E get();

        /**
         * Gets the parent node.
         *
         * @return the parent node, or {@code null} for a root node.
         */
        Node<E> parent();

        /**
         * Gets the child nodes.
         *
         * @return the child nodes.
         */
        Collection<Node<E>> children();

        /**
         * Gets the depth of this node, 1 for a root node.
         *
         * @return the depth.
         */
        int depth();

        /**
         * Adds a child node.
         *
         * @param childObj
         *     the object stored in the new node.
         *
         * @return the new node.
         */
        Node<E> add(E childObj);

        /**
         * Deletes a child node.
         *
         * @param child
         *     the child node.
         */
        void delete(Node<E> child);
    }
}
