<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:param name="prefix"/>
  <xsl:param name="suffix"/>
  <xsl:template match="/">
    <list><xsl:for-each select="//doc"><item id="{@id}"><xsl:value-of select="concat($prefix, title, $suffix)"/></item></xsl:for-each></list>
  </xsl:template>
</xsl:stylesheet>
