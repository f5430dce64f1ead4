/*
 * Mutable model record implementing AIModel; a constructor sets the name and optionally the
 * vendor, while id, type, owner, fine-tune flag and a model configuration id are filled later
 * through setters. Getters follow the interface's underscore names while several setters use
 * camelCase, for example getAI_vendor pairs with setAiVendor.
 */
package com.zoho.platformai.ai.model;

import com.zoho.platformai.ai.constants.PlatformAIConstants;

public class AIModelImpl implements AIModel
{
    private String id;
    /**
     * Not part of AIModel, so it is reachable only through getModel_conf_id on the concrete class.
     */
    private String modelConfId;
    private String name;
    private PlatformAIConstants.AIVendor aiVendor;

    private PlatformAIConstants.ModelType type;

    /**
     * Primitive boolean, so a model whose flag was never set reports false, not null.
     */
    private boolean isFineTuned;

    private String ownerName;

    @Override
    public String getOwnerName()
    {
        return ownerName;
    }


    public void setOwnerName(String ownerName)
    {
        this.ownerName = ownerName;
    }

    /**
     * Leaves aiVendor null; use the two-argument constructor or setAiVendor to supply one.
     */
    public AIModelImpl(String name)
    {
        this.name = name;
    }

    public AIModelImpl(String name,PlatformAIConstants.AIVendor aiVendor)
    {
        this.name = name;
        this.aiVendor = aiVendor;
    }

    @Override
    public String getId()
    {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    @Override
    public PlatformAIConstants.AIVendor getAI_vendor() {
        return aiVendor;
    }

    public void setAiVendor(PlatformAIConstants.AIVendor aiVendor)
    {
        this.aiVendor = aiVendor;
    }

    @Override
    public PlatformAIConstants.ModelType getType()
    {
        return type;
    }

    public void setType(PlatformAIConstants.ModelType type)
    {
        this.type = type;
    }

    @Override
    public boolean getIs_fine_tuned()
    {
        return isFineTuned;
    }

    public void setIsFineTuned(boolean isFineTuned)
    {
        this.isFineTuned = isFineTuned;
    }

    public String getModel_conf_id()
    {
        return modelConfId;
    }

    public void setModelConfId(String modelConfId)
    {
        this.modelConfId = modelConfId;
    }
}
