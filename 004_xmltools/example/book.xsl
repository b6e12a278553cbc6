<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="text"/>
  <xsl:param name="label"/>
  <xsl:template match="/book"><xsl:value-of select="concat($label, @id, ': ', title, ' (', year, ')')"/></xsl:template>
</xsl:stylesheet>
