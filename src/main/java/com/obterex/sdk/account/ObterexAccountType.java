package com.obterex.sdk.account;

/**
 * The account types, by the names that Unity's integers map to.
 */
public enum ObterexAccountType {
    Express("express"),
    Email("email"),
    Facebook("facebook"),
    VK("vk"),
    Wechat("wechat"),
    Googleplus("googleplus");

    private final String typeName;

    ObterexAccountType(String typeName) {
        this.typeName = typeName;
    }

    /**
     * @return The type with this name, or null for an unknown name.
     */
    public static ObterexAccountType fromString(String typeName) {
        for (ObterexAccountType type : values()) {
            if (type.typeName.equals(typeName)) {
                return type;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return typeName;
    }
}
