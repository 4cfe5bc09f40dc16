package org.xx.armory.commons;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * A mutable implementation of {@link Tree}, which uses lists to maintain its nodes.
 *
 * @param <E>
 *     stored object type.
 */
public class LinkedTree<E> implements Tree<E> {
    private List<Node<E>> roots = new ArrayList<>();

    /**
     * The default constructor.
     */
    public LinkedTree() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Collection<? extends Tree.Node<E>> roots() {
        return Collections.unmodifiableCollection(roots);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clear() {
        this.roots.clear();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Node<E> add(final E rootObj) {
        // Root nodes always have depth 1, and depth grows by one for each child level.
        final Node<E> node = new Node<>(this, null, rootObj, 1);
        // ArrayList.add always returns true, so the null return branch cannot occur.
        if (this.roots.add(node)) {
            return node;
        } else {
            return null;
        }
    }

    /**
     * Node implementation using {@link LinkedTree} as the containing tree.
     *
     * @param <E>
     *     object type.
     *
     * @see LinkedTree
     */
    private static class Node<E> implements Tree.Node<E> {
        private LinkedTree<E> tree;
        private final E obj;
        private Node<E> parent;
        private final List<Node<E>> children;
        private int depth;

        /**
         * Constructor for creating both root and child node.
         *
         * @param tree
         *     the containing tree.
         * @param parent
         *     parent node, null for creating root node.
         * @param obj
         *     stored object.
         * @param depth
         *     depth of tree.
         *
         * @throws IllegalArgumentException
         *     at least one argument is invalid.
         */
        private Node(
                final LinkedTree<E> tree,
                final Node<E> parent,
                final E obj,
                final int depth) {
            this.tree = Validators.notNull(tree, "tree");
            this.parent = parent;
            this.obj = obj;
            this.children = new ArrayList<>();
            // Depth is checked to be at least 1.
            this.depth = Validators.greaterThanOrEqual(depth, "depth", 1);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Tree<E> tree() {
            return this.tree;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public E get() {
            return this.obj;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Tree.Node<E> parent() {
            return this.parent;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Collection<Tree.Node<E>> children() {
            return Collections.unmodifiableCollection(this.children);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int depth() {
            return this.depth;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Tree.Node<E> add(final E childObj) {
            // A child shares its parent's tree and has depth one greater than its parent.
            final Node<E> node = new Node<>(this.tree, this, childObj, this.depth + 1);
            if (this.children.add(node)) {
                return node;
            } else {
                return null;
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void delete(final Tree.Node<E> child) {
            // Node does not override equals, so this removes by identity; a child from another
            // parent is silently ignored.
            this.children.removeIf(node -> Objects.equals(node, child));
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String toString() {
            // Appends Object.toString, so the output includes the class name and identity hash.
            return "(" + this.obj + ")" + super.toString();
        }
    }
}
