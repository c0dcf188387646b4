/*
 * Groups two or more options under one key and one relationship, then checks the options' current
 * values against that relationship. Each validate method returns null when the group is disabled,
 * when its relationship is a different one, or when the rule holds; otherwise it returns the
 * options to report. Four of the five take a requiredCheck flag. When it is true, they check only
 * whether a group marked required is satisfied. When it is false, they check for partial or
 * conflicting use. Values are read through hasValue, which may resolve and store a default on an
 * option. Equality and hashing use only the key.
 */
package com.oracle.glcm.patch.auto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class OPatchAutoOptionGroup
{
    /**
     * How a group's options constrain one another. In the if_first variants, "first" means the
     * first non-null option in the set's iteration order. The factory keeps that order as the
     * order in which the options were declared.
     */
    public enum Relationship
    {
        required_together,
        mutually_exclusive,
        if_first_then_all_required,
        if_first_then_at_least_one_required,
        if_first_then_exclude_all;

        public boolean isRequiredTogether()
        {
            return this == Relationship.required_together;
        }

        public boolean isMutuallyExclusive()
        {
            return this == Relationship.mutually_exclusive;
        }

        public boolean isIfFirstThenAllRequired()
        {
            return this == Relationship.if_first_then_all_required;
        }

        public boolean isIfFirstThenAtLeastOneRequired()
        {
            return this == Relationship.if_first_then_at_least_one_required;
        }

        public boolean isIfFirstThenExcludeAll()
        {
            return this == Relationship.if_first_then_exclude_all;
        }
    }

    private String _key;
    private Relationship _relationship;
    /**
     * When true, the requiredCheck passes also demand that the group be satisfied, not just
     * consistent.
     */
    private boolean _required;
    /**
     * A disabled group passes every validation, because each validate method returns null at once.
     */
    private boolean _enabled;
    /**
     * Keeps insertion order and holds at least two options, since the constructor rejects anything
     * smaller.
     */
    private Set<OPatchAutoOption> _options;

    /**
     * Creates the group already enabled.
     */
    public static OPatchAutoOptionGroup getOPatchAutoOptionGroup(String key, Relationship relationship, boolean required, OPatchAutoOption ... options)
    {
        return getOPatchAutoOptionGroup(key, relationship, required, true, options);
    }

    /**
     * Copies the options into a LinkedHashSet so that declaration order drives the "first" rules.
     * Duplicates collapse by key-and-arg equality, so passing the same option twice leaves a set
     * of size 1. A null array gives an empty set. The constructor rejects both of these cases.
     */
    public static OPatchAutoOptionGroup getOPatchAutoOptionGroup(String key, Relationship relationship, boolean required, boolean enabled, OPatchAutoOption ... options)
    {
        Set<OPatchAutoOption> optionsSet = new LinkedHashSet<OPatchAutoOption>();
        if (options != null)
        {
            Collections.addAll(optionsSet, options);
        }
        return new OPatchAutoOptionGroup(key, relationship, required, enabled, optionsSet);
    }

    /**
     * Rejects a null key and any set of fewer than two options, using published messages. The
     * relationship itself is not checked here.
     */
    protected OPatchAutoOptionGroup(String key, Relationship relationship, boolean required, boolean enabled, Set<OPatchAutoOption> options)
    {
        if (key == null)
        {
            throw new NullPointerException(OPatchAutoHelper.getPublishedMessage("68050"));
        }
        if (options == null || options.size() < 2)
        {
            throw new IllegalStateException(OPatchAutoHelper.getPublishedMessage("68051", key, options));
        }

        _key = key;
        _relationship = relationship;
        _required = required;
        _enabled = enabled;
        _options = options;
    }

    public String getKey()
    {
        return _key;
    }

    public Relationship getRelationship()
    {
        return _relationship;
    }

    public boolean isRequired()
    {
        return _required;
    }

    public void setRequired(boolean required)
    {
        _required = required;
    }

    public boolean isEnabled()
    {
        return _enabled;
    }

    public void setEnabled(boolean enabled)
    {
        _enabled = enabled;
    }

    public Set<OPatchAutoOption> getOptions()
    {
        return _options;
    }

    /**
     * Null entries are skipped. If requiredCheck is true and the group is required, this returns
     * only the options that lack a value. If it is false, it returns the whole set when some
     * options have values but not all. Example: A is set and B is not; the false pass returns {A,
     * B}, and the true pass returns {B} only if the group is required. With neither set, the false
     * pass returns null.
     */
    public Set<OPatchAutoOption> validateRequiredTogether(boolean requiredCheck) throws OPatchAutoException
    {
        if (isEnabled())
        {
            if (getRelationship().isRequiredTogether())
            {
                Set<OPatchAutoOption> options = getOptions();
                Set<OPatchAutoOption> missingValues = new LinkedHashSet<OPatchAutoOption>();
                boolean atLeastOneHasValue = false;

                for (OPatchAutoOption option : options)
                {
                    if (option != null)
                    {
                        if (!option.hasValue())
                        {
                            missingValues.add(option);
                        }
                        else
                        {
                            atLeastOneHasValue = true;
                        }
                    }
                }

                if (requiredCheck)
                {
                    if (isRequired() && !missingValues.isEmpty())
                    {
                        return missingValues;
                    }
                }
                else if (atLeastOneHasValue && !missingValues.isEmpty())
                {
                    return options;
                }
            }
        }

        return null;
    }

    /**
     * If requiredCheck is true and the group is required, this returns the whole set when no
     * option has a value. If it is false, it returns the whole set when two or more options have
     * values. Example: A and B both set gives the set on the false pass; none set gives the set on
     * the true pass, but only if the group is required.
     */
    public Set<OPatchAutoOption> validateMutuallyExclusive(boolean requiredCheck) throws OPatchAutoException
    {
        if (isEnabled())
        {
            if (getRelationship().isMutuallyExclusive())
            {
                Set<OPatchAutoOption> options = getOptions();
                List<OPatchAutoOption> haveValues = new ArrayList<OPatchAutoOption>();

                for (OPatchAutoOption option : options)
                {
                    if (option != null && option.hasValue())
                    {
                        haveValues.add(option);
                    }
                }

                if (requiredCheck)
                {
                    if (isRequired() && haveValues.isEmpty())
                    {
                        return options;
                    }
                }
                else if (haveValues.size() > 1)
                {
                    return options;
                }
            }
        }

        return null;
    }

    /**
     * If requiredCheck is true and the group is required, this returns every option without a
     * value, the first option included. If it is false, it returns the whole set when the first
     * option has a value and any other option lacks one. Example: with A, B, C and only A set, the
     * false pass returns {A, B, C}. With nothing set, the false pass returns null because the
     * first option is empty.
     */
    public Set<OPatchAutoOption> validateIfFirstThenAllRequired(boolean requiredCheck) throws OPatchAutoException
    {
        if (isEnabled())
        {
            if (getRelationship().isIfFirstThenAllRequired())
            {
                Set<OPatchAutoOption> options = getOptions();
                Set<OPatchAutoOption> missingValues = new LinkedHashSet<OPatchAutoOption>();
                OPatchAutoOption firstOption = null;

                for (OPatchAutoOption option : options)
                {
                    if (option != null)
                    {
                        if (firstOption == null)
                        {
                            firstOption = option;
                        }
                        if (!option.hasValue())
                        {
                            missingValues.add(option);
                        }
                    }
                }

                if (requiredCheck)
                {
                    if (isRequired() && !missingValues.isEmpty())
                    {
                        return missingValues;
                    }
                }
                else if (firstOption != null && firstOption.hasValue() && !missingValues.isEmpty())
                {
                    return options;
                }
            }
        }

        return null;
    }

    /**
     * A switch counts as set only when its value parses as true; any other option counts as set
     * when it has a value. If the first non-null option is not set, the loop breaks and nothing is
     * reported. Otherwise, every later option that is set is returned. Example: switch A enabled,
     * B with a value, C unset returns {B}. The group's required flag is never consulted.
     */
    public Set<OPatchAutoOption> validateIfFirstThenExcludeAll() throws OPatchAutoException
    {
        if (isEnabled())
        {
            if (getRelationship().isIfFirstThenExcludeAll())
            {
                Set<OPatchAutoOption> options = getOptions();
                Set<OPatchAutoOption> mutualExclusiveOptions = new LinkedHashSet<OPatchAutoOption>();
                OPatchAutoOption firstOption = null;

                for (OPatchAutoOption option : options)
                {
                    if (option != null)
                    {
                        // isSwitchEnabled throws for non-switches, so the isSwitch test must come
                        // before it.
                        if (firstOption == null)
                        {
                            // Consider only
                            // - flags that are enabled
                            // - non flags that have value
                            // as valid for first switch
                            if ((option.isSwitch() && option.isSwitchEnabled())
                                    || (!option.isSwitch() && option.hasValue()))
                            {
                                firstOption = option;
                            }
                            else
                                break;
                        }
                        else
                        {
                            if ((option.isSwitch() && option.isSwitchEnabled())
                                    || (!option.isSwitch() && option.hasValue()))
                            {
                                mutualExclusiveOptions.add(option);
                            }
                        }
                    }
                }

                if (mutualExclusiveOptions.size() > 0)
                {
                    return mutualExclusiveOptions;
                }
            }
        }

        return null;
    }

    /**
     * If requiredCheck is true and the group is required, this returns only the first option, when
     * that option lacks a value. If it is false, it reports when the first option is set and every
     * other option lacks a value. In that case missingValues holds size minus one options, and
     * those are returned. Example: A set, B and C unset gives {B, C}, whose size 2 equals 3 - 1,
     * so {B, C} is returned. If B is also set, the size is 1 and the result is null.
     */
    public Set<OPatchAutoOption> validateIfFirstThenAtLeastOneRequired(boolean requiredCheck) throws OPatchAutoException
    {
        if (isEnabled())
        {
            if (getRelationship().isIfFirstThenAtLeastOneRequired())
            {
                Set<OPatchAutoOption> options = getOptions();
                Set<OPatchAutoOption> missingValues = new LinkedHashSet<OPatchAutoOption>();
                OPatchAutoOption firstOption = null;

                for (OPatchAutoOption option : options)
                {
                    if (option != null)
                    {
                        if (firstOption == null)
                        {
                            firstOption = option;
                        }
                        if (!option.hasValue())
                        {
                            missingValues.add(option);
                        }
                    }
                }

                if (requiredCheck)
                {
                    if (isRequired() && firstOption != null && !firstOption.hasValue())
                    {
                        return Collections.singleton(firstOption);
                    }
                }
                else if (firstOption != null && firstOption.hasValue() && missingValues.size() == options.size() - 1)
                {
                    return missingValues;
                }
            }
        }

        return null;
    }

    /**
     * Two groups with the same key are equal even if their options or relationship differ.
     * hashCode follows the same rule.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (!(o instanceof OPatchAutoOptionGroup))
        {
            return false;
        }

        OPatchAutoOptionGroup that = (OPatchAutoOptionGroup) o;

        // _key is non-null by construction, so there is no null guard.
        if (!_key.equals(that._key))
        {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode()
    {
        return _key.hashCode();
    }

    @Override
    public String toString()
    {
        return _key + ":" + _relationship;
    }
}
